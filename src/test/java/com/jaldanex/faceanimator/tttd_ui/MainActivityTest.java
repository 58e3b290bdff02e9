/*
 * Robolectric tests for the main screen, run against a catalog server started once per class over
 * a temporary folder that holds the bundle and demo files. Before each test, the catalog URL
 * property is pointed at that server and the review flags are reset. The load the app already
 * began is then waited out through a downloader listener, the catalog is reloaded, and the tests
 * wait until all three bundles are cached and idle. The helpers build main screens (kept so they
 * can be destroyed in tearDown), find recycler rows, open the rate dialog and poll conditions by
 * idling the main looper between sleeps.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.digest.storage.StorageDirs;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.server.CatalogServer;
import com.jaldanex.faceanimator.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * System property holding the catalog URL. Tests switch it between the served base and its
     * value from before the tests.
     */
    private static final String PROP = "faceanimator.catalog.url";
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();
    private static String base;
    /**
     * Value the property had before the tests. tearDown restores it, and the offline test uses it
     * to take loading away from the server.
     */
    private final String closed = System.getProperty(PROP);
    /**
     * Every main or demo screen built here, so tearDown can destroy all of them after each test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        // The server serves from the class-wide temporary folder's root; the later tests compare
        // downloaded file lengths with files there.
        base = CatalogServer.start(work.getRoot());
    }

    /** Waits out the load the app started, loads the served catalog and waits until its files are synced. */
    @Before
    public void loadCatalog() throws InterruptedException {
        System.setProperty(PROP, base);
        AppState.getInstance().setPromptReview(false);
        AppState.getInstance().setReviewed(false);
        BundleDownloader downloader = BundleDownloader.getInstance();
        List<String> events = new CopyOnWriteArrayList<>();
        // An error and a success both record "end", so the wait below ends whichever way the app's
        // own load turns out.
        BundleDownloader.StateListener listener = new BundleDownloader.StateListener() {
            public void onError(String msg) { events.add("end"); }
            public void onLoadStart() { events.add("start"); }
            public void onSuccess() { events.add("end"); }
        };
        downloader.addListener(listener);
        // Waits until the newest event is an end. If no load ever started, the list stays empty
        // and waitFor fails after its time limit.
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).equals("end"));
        downloader.removeListener(listener);
        // Reloads only after the property points at the server, so the items come from the served
        // catalog.
        downloader.reload();
        // Three items are expected, and each must be cached with no download still running before
        // a test starts.
        waitFor(() -> downloader.getItems().size() == 3 && downloader.getItems().stream()
                .allMatch(b -> downloader.isBundleCached(b) && !downloader.isDownloading(b)));
    }

    @After
    public void tearDown() {
        controllers.forEach(ActivityController::destroy);
        System.setProperty(PROP, closed);
        PrefsUtils.preferences = null;
    }

    @Test
    public void gridShowsFirstTemplateThenRateTileThenTheOthers() {
        Activity home = home();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) home.findViewById(R.id.pktu_recycler)).getAdapter();
        // Position 0 is a header whose view type is above 1, so the array leaves it out. With 5
        // items in total, the array holds the view types of the 4 rows after it.
        int[] types = new int[adapter.getItemCount() - 1];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i + 1);
        }
        // In order: template, rate tile (type 1), template, template.
        assertArrayEquals(new int[]{0, 1, 0, 0}, types);
        assertTrue(adapter.getItemViewType(0) > 1);
        assertEquals("Smile", ((TextView) row(home, 1).findViewById(R.id.pktu_template_name)).getText().toString());
        // Smile at row 1 is unlocked, while Laugh at row 4, checked next, shows its lock.
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.pktu_lock).getVisibility());
        assertEquals("Laugh", ((TextView) row(home, 4).findViewById(R.id.pktu_template_name)).getText().toString());
        assertEquals(View.VISIBLE, row(home, 4).findViewById(R.id.pktu_lock).getVisibility());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.pktu_demo_container)).getChildCount());
    }

    @Test
    public void tapsRouteHeaderLockedAndUnlockedTemplates() throws InterruptedException {
        Activity home = home();
        // Tapping the header starts nothing.
        row(home, 0).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // A locked template sends the user to the subscription screen.
        row(home, 4).performClick();
        assertEquals(tttd_SubscribeNewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second tap within a second is dropped.
        row(home, 2).performClick();
        // Row 2 is the rate tile, so a dialog would have shown if that tap had counted.
        assertNull(ShadowDialog.getLatestDialog());

        // Deleting the cached Smile bundle makes the tap on a fresh main screen download it again.
        File bundleFile = new File(StorageDirs.getBundleDir(home), "smile.bundle");
        assertTrue(bundleFile.delete());
        Activity next = home();
        row(next, 1).performClick();
        // A loading dialog shows while that download runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        Intent intent = shadowOf(next).getNextStartedActivity();
        assertEquals(tttd_PermissonsActivity.class.getName(), intent.getComponent().getClassName());
        // The permission screen receives the bundle with its path set to the re-downloaded file.
        // The next line checks that the file is as long as the served one.
        assertEquals(bundleFile.getAbsolutePath(), ((EffectBundle) intent.getSerializableExtra("bundle")).getBundlePath());
        assertEquals(new File(work.getRoot(), "smile.bundle").length(), bundleFile.length());
    }

    @Test
    public void refreshShowsConnectionLostWhenOfflineThenTheListAgain() throws InterruptedException {
        Activity home = home();
        // Removes the active network and points the catalog away from the server.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty(PROP, closed);
        // Empties the stored bundle config too, and the test expects the refresh to end on the
        // connection-lost view.
        PrefsUtils.putString("BUNDLES_CONFIG", "");
        View lost = home.findViewById(R.id.pktu_connection_lost);
        home.findViewById(R.id.pktu_main_refresh).performClick();
        waitFor(() -> lost.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.pktu_recycler).getVisibility());

        // With the server back, a second refresh hides the lost view and shows the list again.
        System.setProperty(PROP, base);
        home.findViewById(R.id.pktu_main_refresh).performClick();
        waitFor(() -> lost.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.pktu_recycler).getVisibility());
    }

    @Test
    public void rateTileShowsStoreThenChannelThenSubscriptionDialog() {
        Activity home = home();
        // On the first screen, the rate tile's dialog offers "Rate" and opens a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, confirmRateDialog(home, "Rate").getAction());

        // With a review prompt set, a new screen's dialog offers "Review". Confirming it marks the
        // app as reviewed.
        AppState.getInstance().setPromptReview(true);
        ActivityController<tttd_MainActivity> controller = Robolectric.buildActivity(tttd_MainActivity.class).setup();
        controllers.add(controller);
        RecyclerView recycler = controller.get().findViewById(R.id.pktu_recycler);
        RecyclerView.Adapter<?> before = recycler.getAdapter();
        assertEquals(Intent.ACTION_VIEW, confirmRateDialog(controller.get(), "Review").getAction());
        assertTrue(AppState.getInstance().isReviewed());
        // Pausing and resuming installs a new adapter, which assertNotSame checks against the one
        // held before.
        controller.pause().resume();
        assertNotSame(before, recycler.getAdapter());

        // Once reviewed, a further screen offers "Start trial", and cancel dismisses that dialog.
        Dialog dialog = rateDialog(home(), "Start trial");
        dialog.findViewById(R.id.pktu_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void demoRowOpensDemoScreenThatDownloadsPlaysAndShares() throws Exception {
        Activity home = home();
        // An earlier screen's download of it was cut off: its part and lock are left.
        File part = new File(StorageDirs.getVideoDir(home), "demo1.mp4");
        // Three stray bytes plus a ".lock" file stand for the cut-off download. The demo screen
        // must still end up with the full served file.
        Files.write(part.toPath(), new byte[]{1, 2, 3});
        assertTrue(new File(part.getPath() + ".lock").createNewFile());
        ((LinearLayout) home.findViewById(R.id.pktu_demo_container)).getChildAt(0).performClick();
        // The demo screen is built from the intent the main screen started when its first demo row
        // was tapped.
        ActivityController<tttd_DemoVideActivity> controller = Robolectric.buildActivity(tttd_DemoVideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        controllers.add(controller);
        Activity demo = controller.get();
        File video = new File(StorageDirs.getVideoDir(demo), "demo1.mp4");
        VideoView videoView = demo.findViewById(R.id.videoview);
        // Polls until the video view is given the downloaded file's path.
        waitFor(() -> video.getAbsolutePath().equals(shadowOf(videoView).getVideoPath()));
        assertEquals(new File(work.getRoot(), "demo1.mp4").length(), video.length());
        // At the end the path is set again, which releases the completed player as the platform's view does.
        MediaPlayer completed = new MediaPlayer();
        shadowOf(completed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        completed.release();
        shadowOf(videoView).getOnCompletionListener().onCompletion(completed);
        // After completion the view is back in the START state.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        demo.findViewById(R.id.pktu_edit_share).performClick();
        Intent chooser = shadowOf(demo).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose text begins with "Hey!".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey!"));
    }

    /** Taps the rate tile, checks the dialog by its confirm button, confirms and returns the page opened. */
    private Intent confirmRateDialog(Activity home, String confirmText) {
        Dialog dialog = rateDialog(home, confirmText);
        dialog.findViewById(R.id.pktu_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(home).getNextStartedActivity();
    }

    private Dialog rateDialog(Activity home, String confirmText) {
        // Row 2 is the rate tile on every screen built by home().
        row(home, 2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(confirmText, ((TextView) dialog.findViewById(R.id.pktu_dialog_confirm)).getText().toString());
        return dialog;
    }

    private Activity home() {
        ActivityController<tttd_MainActivity> controller = Robolectric.buildActivity(tttd_MainActivity.class).setup();
        controllers.add(controller);
        // Idling lets posted work on the main looper run before the caller looks up rows.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static View row(Activity home, int position) {
        RecyclerView recycler = home.findViewById(R.id.pktu_recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking
        // for such a row throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls 50 ms apart, about 15 seconds. Each poll idles the main looper so work
        // posted from other threads can run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more, so a condition never met fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
