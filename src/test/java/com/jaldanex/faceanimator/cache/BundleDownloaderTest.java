/*
 * Exercises the BundleDownloader singleton against a local CatalogServer: loading the catalog,
 * syncing its musics and bundles into the app's storage folders, treating a ".lock" file beside a
 * file as an unfinished download, falling back to the catalog stored in preferences, and caching
 * one bundle on demand. The downloader takes its catalog URL from a system property, so each load
 * sets it first. Because the downloader and preferences outlive a test, tearDown points the URL at
 * a closed port and clears the stored values. Background downloads are awaited by polling file
 * sizes and lock files.
 */
package com.jaldanex.faceanimator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.digest.storage.StorageDirs;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.model.Music;
import com.jaldanex.faceanimator.server.CatalogServer;
import com.jaldanex.faceanimator.util.JsonUtils;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BundleDownloaderTest {
    private static final String PROP = "faceanimator.catalog.url";
    /**
     * Port 9 on loopback is expected to refuse connections, so loads aimed here fail at once.
     */
    private static final String CLOSED = "http://127.0.0.1:9/";
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();
    private static String base;
    private final BundleDownloader downloader = BundleDownloader.getInstance();

    @BeforeClass
    public static void startServer() throws IOException {
        // One server for the whole class, serving the files under the class folder that synced
        // compares against.
        base = CatalogServer.start(work.getRoot());
    }

    @After
    public void tearDown() {
        System.setProperty(PROP, CLOSED);
        // Clearing stored values keeps one test's stored catalog from feeding another test's
        // fallback.
        PrefsUtils.getPreferences().edit().clear().commit();
        PrefsUtils.preferences = null;
    }

    @Test
    public void loadsCatalogFromServerAndDownloadsItsFiles() throws Exception {
        // The served catalog holds three bundles with only the third locked, two demo videos and
        // two musics.
        assertEquals(Arrays.asList("start", "success"), load(base));
        List<EffectBundle> bundles = downloader.getItems();
        assertEquals(3, bundles.size());
        assertFalse(bundles.get(0).isLocked());
        assertTrue(bundles.get(2).isLocked());
        assertEquals(2, downloader.getDemoVideos().size());
        assertEquals(2, downloader.getMusics().size());
        // Files keep downloading after success is reported, so the test polls until all five match
        // the served sizes with no lock left.
        waitFor(() -> synced("happy.aac", "calm.aac", "smile.bundle", "wink.bundle", "laugh.bundle"));
        // A synced bundle reports the absolute path of its file in the bundle folder.
        assertEquals(file("wink.bundle").getAbsolutePath(), bundles.get(1).getBundlePath());
    }

    @Test
    public void syncReplacesInterruptedDownload() throws Exception {
        // Three bytes plus a lock file look like a download cut off; the sync must replace them
        // with the full served file and remove the lock.
        Files.write(file("happy.aac").toPath(), new byte[]{1, 2, 3});
        assertTrue(file("happy.aac.lock").createNewFile());
        load(base);
        waitFor(() -> synced("happy.aac", "calm.aac", "smile.bundle", "wink.bundle", "laugh.bundle"));
    }

    @Test
    public void syncLeavesADownloadStillRunningToFinish() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        // Declares 8192 bytes, sends 4096, then blocks until resume is released, keeping this
        // download in progress with its lock in place.
        String slow = serve(exchange -> {
            exchange.sendResponseHeaders(200, 8192);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[4096]);
            out.flush();
            try {
                resume.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(new byte[4096]);
            out.close();
        });
        Music music = JsonUtils.fromJson("{\"url\":\"" + slow + "slow.aac\"}", Music.class);
        CompletableFuture<Boolean> download = CompletableFuture.supplyAsync(() -> downloader.downloadMusic(music));
        // Half the body has arrived, so the download is running.
        waitFor(() -> file("slow.aac").length() == 4096);
        // With the catalog's files gone, the sync is past its lock clearing once they are back.
        for (String name : new String[]{"happy.aac", "calm.aac", "smile.bundle", "wink.bundle", "laugh.bundle"}) {
            file(name).delete();
        }
        load(base);
        waitFor(() -> synced("happy.aac", "calm.aac", "smile.bundle", "wink.bundle", "laugh.bundle"));
        // The slow download is released only after the sync finished, so a sync that had cleared
        // its lock or file would show in the checks below.
        resume.countDown();
        // Success means all 8192 declared bytes were written and the lock file was removed.
        assertTrue(download.get(30, TimeUnit.SECONDS));
        assertEquals(8192, file("slow.aac").length());
        assertFalse(file("slow.aac.lock").exists());
    }

    @Test
    public void fallsBackToStoredCatalogThenReportsError() throws Exception {
        // A stored catalog with one music named X, whose file URL is on the closed port.
        PrefsUtils.putString("BUNDLES_CONFIG", "{\"musics\":[{\"url\":\"" + CLOSED + "x.aac\",\"name\":\"X\"}],\"bundles\":[],\"videos\":[]}");
        // The server is unreachable, yet the stored catalog is used and the load reports success.
        assertEquals(Arrays.asList("start", "success"), load(CLOSED));
        assertEquals("X", downloader.getMusics().get(0).getName());
        // An error page is no catalog either, nor a login page answered as found.
        String pages = serve(exchange -> {
            byte[] page = "<html>Sign in</html>".getBytes();
            // /login answers 200 and every other path 500, both with an HTML body that is no
            // catalog.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/login") ? 200 : 500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Both pages leave the stored catalog in use, so X stays the first music.
        assertEquals(Arrays.asList("start", "success"), load(pages + "error"));
        assertEquals("X", downloader.getMusics().get(0).getName());
        assertEquals(Arrays.asList("start", "success"), load(pages + "login"));
        assertEquals("X", downloader.getMusics().get(0).getName());
        // With the stored catalog empty and the server closed there is nothing to load, and
        // listeners get the error text "failed to initialize data".
        PrefsUtils.putString("BUNDLES_CONFIG", "");
        assertEquals(Arrays.asList("start", "failed to initialize data"), load(CLOSED));
    }

    @Test
    public void ensureCachedDownloadsMusicAndBundle() {
        // A bundle whose music and file are served by the catalog server; ensureCached fetches
        // both before it returns true.
        EffectBundle bundle = JsonUtils.fromJson("{\"name\":\"Smile\",\"music\":{\"url\":\"" + base + "files/happy.aac\"},\"bundleUrl\":\"" + base + "files/smile.bundle\"}", EffectBundle.class);
        assertFalse(downloader.isBundleCached(bundle));
        assertTrue(downloader.ensureCached(bundle));
        assertTrue(synced("happy.aac", "smile.bundle"));
        assertEquals(file("smile.bundle").getAbsolutePath(), bundle.getBundlePath());
        assertEquals(file("happy.aac").getAbsolutePath(), bundle.getMusic().getPath());
        assertTrue(downloader.isBundleCached(bundle));

        EffectBundle gone = JsonUtils.fromJson("{\"name\":\"Gone\",\"music\":{\"url\":\"" + base + "files/happy.aac\"},\"bundleUrl\":\"" + base + "files/gone.bundle\"}", EffectBundle.class);
        // A bundle file the server lacks makes ensureCached false and leaves no file behind.
        assertFalse(downloader.ensureCached(gone));
        assertFalse(file("gone.bundle").exists());
    }

    /** Serves every path with the handler on 127.0.0.1 and returns the base URL. */
    private static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which getAddress then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Waits out the load the app started, then reloads from url and returns the events listeners
     * saw.
     */
    private List<String> load(String url) throws InterruptedException {
        // Set before reload, since the downloader takes the catalog URL from this property.
        System.setProperty(PROP, url);
        List<String> events = new CopyOnWriteArrayList<>();
        BundleDownloader.StateListener listener = new BundleDownloader.StateListener() {
            public void onError(String msg) { events.add(msg); }
            public void onLoadStart() { events.add("start"); }
            public void onSuccess() { events.add("success"); }
        };
        downloader.addListener(listener);
        // First waits for the load already running to end, i.e. until its last event is something
        // other than start; clearing then discards those events.
        waitFor(() -> !events.isEmpty() && !events.get(events.size() - 1).equals("start"));
        events.clear();
        downloader.reload();
        // Two events mean start followed by either success or an error message.
        waitFor(() -> events.size() > 1);
        downloader.removeListener(listener);
        return events;
    }

    private static File file(String name) {
        // Names containing ".bundle" map to the bundle folder and all others to the music folder,
        // so "smile.bundle.lock" lands beside smile.bundle.
        File dir = name.contains(".bundle") ? StorageDirs.getBundleDir(AppState.getInstance().getContext())
                : StorageDirs.getMusicDir(AppState.getInstance().getContext());
        return new File(dir, name);
    }

    /** True when each file matches the served one and no lock file is left. */
    private static boolean synced(String... names) {
        for (String name : names) {
            // Only sizes are compared, so an equal length counts as a match.
            if (file(name).length() != new File(work.getRoot(), name).length() || file(name + ".lock").exists()) {
                return false;
            }
        }
        return true;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s, and the final assertion fails the test on
        // timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
