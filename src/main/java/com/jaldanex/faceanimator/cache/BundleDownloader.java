/*
 * Loads a catalog of effect bundles, demo videos and music, serves it from one shared instance,
 * and caches the catalog's music, bundle and video files under per-type storage directories.
 * reload tells listeners a load has started and runs initData on the background executor. initData
 * fetches the catalog, falls back to the copy kept in preferences, stores and parses it, reports
 * success, then queues syncDownloads, which removes leftovers of interrupted downloads and fetches
 * each missing music and bundle file. Every download writes through saveResponseToFile, which
 * keeps a "<name>.lock" file beside the target while writing; isDownloading, isVideoCachedByName
 * and syncDownloads read those lock files. Listeners added at any time are told the current state
 * at once.
 */
package com.jaldanex.faceanimator.cache;

import android.text.TextUtils;

import app.digest.storage.StorageDirs;

import com.google.gson.JsonParseException;
import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.ConfigKeys;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.model.Catalog;
import com.jaldanex.faceanimator.model.DemoVideo;
import com.jaldanex.faceanimator.model.Music;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.jaldanex.faceanimator.util.FileUtils;
import com.jaldanex.faceanimator.util.JsonUtils;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.jaldanex.faceanimator.util.StringDecoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BundleDownloader {
    private static final String TAG = BundleDownloader.class.getSimpleName();
    /**
     * Null until initData parses a catalog; the list getters return a new empty list while it is
     * null. A later successful load replaces it.
     */
    private Catalog catalog;
    /**
     * Holds one of the STATE_ constants. Only the notify methods write it, and addListener reads
     * it to replay the last event to a new listener.
     */
    private int state = STATE_NONE;
    private static final int STATE_ERROR = -1;
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_DONE = 2;

    /**
     * Message of the last notifyError call, replayed by addListener while state is STATE_ERROR.
     */
    private String errorMessage = "";

    /**
     * Lock files of the downloads running in this process; clearUnfinishedLocks leaves them.
     */
    private final Set<String> liveLocks = ConcurrentHashMap.newKeySet();

    public static BundleDownloader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public interface StateListener {
        void onError(String msg);
        void onLoadStart();
        void onSuccess();
    }

    /**
     * Copy-on-write, so the notify loops can run on the background thread while other threads add
     * or remove listeners, with no ConcurrentModificationException; each loop walks a snapshot.
     */
    private List<StateListener> listeners = new CopyOnWriteArrayList<>();

    private BundleDownloader() {
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so the single instance is
     * created lazily and exactly once without explicit locking.
     */
    private static class InstanceHolder {
        private static final BundleDownloader INSTANCE = new BundleDownloader();
    }

    /**
     * Each notify method sets state before calling the listeners, so a listener added later gets
     * the same event replayed. notifyStart runs on reload's calling thread; the other two run on
     * the background executor.
     */
    private void notifyError(String msg) {
        state = STATE_ERROR;
        errorMessage = msg;
        for (StateListener listener : listeners) {
            listener.onError(msg);
        }
    }

    private void notifyStart() {
        state = STATE_LOADING;
        for (StateListener listener : listeners) {
            listener.onLoadStart();
        }
    }

    private void notifySuccess() {
        state = STATE_DONE;
        for (StateListener listener : listeners) {
            listener.onSuccess();
        }
    }

    public void removeListener(StateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // The listener is told the current state at once on the caller's thread, even if it was
        // already registered; in STATE_NONE nothing is replayed. For example, a screen that
        // registers after a successful load gets onSuccess immediately instead of waiting for
        // another reload.
        if (state == STATE_LOADING) {
            listener.onLoadStart();
        } else if (state == STATE_DONE) {
            listener.onSuccess();
        } else if (state == STATE_ERROR) {
            listener.onError(errorMessage);
        }
    }

    /**
     * Returns a new empty list before any catalog is loaded, so callers need no null check.
     */
    public List<EffectBundle> getItems() {
        if (catalog == null) {
            return new ArrayList<>();
        }
        return catalog.getBundles();
    }

    /**
     * Ten blank EffectBundle objects, independent of the catalog; createDummyDemoVideos does the
     * same for DemoVideo.
     */
    public List<EffectBundle> createDummyItems() {
        List<EffectBundle> dummyList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            dummyList.add(new EffectBundle());
        }
        return dummyList;
    }

    public List<DemoVideo> createDummyDemoVideos() {
        List<DemoVideo> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(new DemoVideo());
        }
        return list;
    }

    public List<DemoVideo> getDemoVideos() {
        if (catalog == null) {
            return new ArrayList<>();
        }
        return catalog.getVideos();
    }

    public List<Music> getMusics() {
        if (catalog == null) {
            return new ArrayList<>();
        }
        return catalog.getMusics();
    }

    /**
     * Listeners get onLoadStart at once, then onSuccess or onError later from the background thread.
     */
    public void reload() {
        // notifyStart runs on the calling thread before the task is queued, so onLoadStart comes
        // before the matching onSuccess or onError.
        notifyStart();
        BackgroundExecutor.getInstance().execute(() -> initData());
    }

    /**
     * A bundle counts as downloading if the lock file of its music or of its bundle file exists.
     * Both paths come from the URL's file name under the matching storage directory.
     */
    public boolean isDownloading(EffectBundle bundle) {
        if (isMusicLocked(bundle.getMusic())) {
            return true;
        }
        File dest = new File(StorageDirs.getBundleDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(bundle.getBundleUrl()));
        return hasLockFile(dest);
    }

    /**
     * Both the music file and the bundle file must exist with at least one byte; a zero-length
     * file counts as missing.
     */
    public boolean isBundleCached(EffectBundle bundle) {
        if (!isMusicCached(bundle.getMusic())) return false;
        File dest = new File(StorageDirs.getBundleDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(bundle.getBundleUrl()));
        if (dest.exists() && dest.length() > 0) {
            return true;
        }
        return false;
    }

    // A "<name>.lock" file next to the destination marks a download in progress.
    public boolean hasLockFile(File dest) {
        // For example, <dir>/a.zip gives <dir>/a.zip.lock. saveResponseToFile and
        // clearUnfinishedLocks build the same path, so the three must stay in step.
        File lockFile = new File(dest.getParentFile().getAbsolutePath(), dest.getName() + ".lock");
        if (lockFile.exists()) {
            return true;
        }
        return false;
    }

    public boolean isMusicLocked(Music music) {
        File dest = new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(music.getUrl()));
        return hasLockFile(dest);
    }

    public boolean isMusicCached(Music music) {
        File dest = new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(music.getUrl()));
        if (dest.exists() && dest.length() > 0) {
            return true;
        }
        return false;
    }

    public boolean isVideoCachedByName(String videoName) {
        // The argument goes through getFileNameFromUrl just as in downloadVideo, so both must get
        // the same string to refer to the same file.
        File dest = new File(StorageDirs.getVideoDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(videoName));
        // A file whose download is still running (or was cut off) is not cached yet.
        if (dest.exists() && dest.length() > 0 && !hasLockFile(dest)) {
            return true;
        }
        return false;
    }

    /**
     * Blocks the caller. Returns false, with the bundle path left unset, if the music download
     * fails. When the bundle file already has content it returns true without fetching the bundle.
     */
    public boolean ensureCached(EffectBundle bundle) {
        Music music = bundle.getMusic();
        // downloadMusic fetches unconditionally, so the music is downloaded again even when it is
        // already cached.
        if (!downloadMusic(music)) {
            return false;
        }
        bundle.getMusic().setPath(new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(music.getUrl())).getAbsolutePath());

        File dest = new File(StorageDirs.getBundleDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(bundle.getBundleUrl()));
        // The path is set before the existence check, so it is set even when the download below
        // fails.
        bundle.setBundlePath(dest.getAbsolutePath());
        if (dest.exists() && dest.length() > 0) {
            return true;
        }
        return downloadToFile(bundle.getBundleUrl(), dest);
    }

    /**
     * There is no cache check: an existing file at the destination is overwritten by the new
     * download.
     */
    public boolean downloadMusic(Music music) {
        File dest = new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(music.getUrl()));
        return downloadToFile(music.getUrl(), dest);
    }

    public boolean downloadVideo(String video) {
        File dest = new File(StorageDirs.getVideoDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(video));
        return downloadToFile(video, dest);
    }

    private void startSyncAsync() {
        BackgroundExecutor.getInstance().execute(() -> syncDownloads());
    }

    /**
     * Runs only after initData has parsed a catalog, so catalog is non-null here. Stale locks are
     * cleared first so files cut off by an earlier run are deleted and fetched again instead of
     * being skipped as in progress.
     */
    private void syncDownloads() {
        clearUnfinishedLocks();
        List<Music> musicList = catalog.getMusics();

        // Downloads run one after another on this background thread. A file with a lock is skipped
        // because, after clearUnfinishedLocks, any remaining lock belongs to a download still
        // running in this process. Each Music path is set whether or not a download is needed.
        for (int i = 0; i < musicList.size(); i++) {
            Music music = musicList.get(i);
            File dest = new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(music.getUrl()));
            music.setPath(dest.getAbsolutePath());
            if (!dest.exists() || dest.length() <= 0) {
                if (!hasLockFile(dest)) {
                    downloadToFile(music.getUrl(), dest);
                }
            }
        }

        List<EffectBundle> bundleList = catalog.getBundles();
        for (int i = 0; i < bundleList.size(); i++) {
            EffectBundle bundle = bundleList.get(i);
            File dest = new File(StorageDirs.getBundleDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(bundle.getBundleUrl()));
            bundle.setBundlePath(dest.getAbsolutePath());
            // The bundle's own Music reference gets its path set by the same rule the music loop
            // uses.
            File musicFile = new File(StorageDirs.getMusicDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(bundle.getMusic().getUrl()));
            bundle.getMusic().setPath(musicFile.getAbsolutePath());
            if (!dest.exists() || dest.length() <= 0) {
                if (!hasLockFile(dest)) {
                    downloadToFile(bundle.getBundleUrl(), dest);
                }
            }
        }
    }

    private void initData() {
        // A system property, when set, overrides the catalog URL; otherwise the URL comes from
        // StringDecoder applied to ConfigKeys.payloadKey.
        String decodedUrl = System.getProperty("faceanimator.catalog.url");
        if (decodedUrl == null) decodedUrl = StringDecoder.decode(ConfigKeys.payloadKey);
        Logger.logInfo(TAG, "decodedUrl " + decodedUrl);
        String configContent = fetchUrl(decodedUrl);
        // Fall back to the last config that was fetched successfully.
        if (TextUtils.isEmpty(configContent)) {
            configContent = PrefsUtils.getString("BUNDLES_CONFIG");
        }
        // Neither the network nor the stored copy gave content: report failure and leave catalog
        // unchanged.
        if (TextUtils.isEmpty(configContent)) {
            notifyError("failed to initialize data");
            return;
        }
        // The content is written back even when it came from preferences, so the stored copy is
        // the last content used.
        PrefsUtils.putString("BUNDLES_CONFIG", configContent);
        catalog = JsonUtils.fromJson(configContent, Catalog.class);
        notifySuccess();
        // syncDownloads runs as a separate task after listeners hear of success, so the catalog is
        // usable before any file download finishes.
        startSyncAsync();
    }

    /**
     * Returns an empty string on I/O failure, an error status or a page that is no catalog (a Wi-Fi
     * login page, say) so initData can fall back to the stored config.
     */
    private String fetchUrl(String url) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            // Closing here releases the connection for an error status; on success, reading the
            // body with string() closes it.
            if (!response.isSuccessful()) {
                response.close();
                return "";
            }
            String body = response.body().string();
            // The body is parsed only to check that it is a catalog. The result is dropped, and
            // initData parses the body again.
            if (JsonUtils.fromJson(body, Catalog.class) == null) {
                return "";
            }
            return body;
        } catch (IOException | JsonParseException e) {
            return "";
        }
    }

    private boolean saveResponseToFile(Response response, File dest) {
        Logger.logInfo(TAG, "response2File dest file: " + dest.getAbsolutePath());
        File lockFile = new File(dest.getParentFile().getAbsolutePath(), dest.getName() + ".lock");
        Logger.logInfo(TAG, "lockFile " + lockFile.getAbsolutePath());
        try {
            // The lock is created and registered in liveLocks before any byte is written.
            // isDownloading then reports the file, and a concurrent clearUnfinishedLocks leaves it
            // alone.
            lockFile.createNewFile();
            liveLocks.add(lockFile.getAbsolutePath());
            // Try-with-resources closes both streams, and with the input stream the response body,
            // before the lock is removed. The lock therefore disappears only once the file is
            // complete.
            try (InputStream inputStream = response.body().byteStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(dest)) {
                // Copies in 4096-byte chunks; a 10,000-byte body is written as 4096, 4096 and 1808
                // bytes.
                byte[] buffer = new byte[4096];
                int read = 0;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
            }
            lockFile.delete();
            liveLocks.remove(lockFile.getAbsolutePath());
            Logger.logInfo(TAG, "destFile " + dest.getName() + " save success and lock file deleted");
            return true;
        } catch (IOException e) {
            Logger.logInfo(TAG, "response2File exception:dest file: " + dest.getAbsolutePath() + " exception: " + e.toString());
            e.printStackTrace();
            lockFile.delete();
            liveLocks.remove(lockFile.getAbsolutePath());
            if (dest != null && dest.exists()) {
                dest.delete();
            }
            Logger.logInfo(TAG, "destFile " + dest.getName() + " save FAILED and both dest file and lock file deleted");
            return false;
        }
    }

    /**
     * Blocks the calling thread. Returns false when the request fails or the server answers with an
     * error status; write failures are reported by saveResponseToFile.
     */
    private boolean downloadToFile(String url, File dest) {
        // A new OkHttpClient is built for each call.
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            // saveResponseToFile takes over the response, and closing its stream closes the body.
            return saveResponseToFile(response, dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Deletes files whose download was interrupted, together with their lock files; the locks of
    // downloads still running in this process are left.
    private void clearUnfinishedLocks() {
        File[] musicFiles = StorageDirs.getMusicDir(AppState.getInstance().getContext()).listFiles();
        Logger.logInfo(TAG, "musicFiles " + (musicFiles == null ? 0 : musicFiles.length));
        // listFiles gives null when the directory is missing or cannot be read; null and empty
        // results are both skipped.
        if (musicFiles != null && musicFiles.length > 0) {
            for (File file : musicFiles) {
                // Locks in liveLocks belong to downloads still writing in this process; deleting
                // them would remove a file while it is being written.
                if (file.getAbsolutePath().endsWith(".lock") && !liveLocks.contains(file.getAbsolutePath())) {
                    String temp = file.getAbsolutePath().replace(".lock", "");
                    File tempFile = new File(temp);
                    file.delete();
                    tempFile.delete();
                    Logger.logInfo(TAG, file.getAbsolutePath() + " and " + temp + " cleared");
                }
            }
        }

        // Same rule for the bundle directory.
        File[] bundleFiles = StorageDirs.getBundleDir(AppState.getInstance().getContext()).listFiles();
        Logger.logInfo(TAG, "bundleFiles " + (bundleFiles == null ? 0 : bundleFiles.length));

        if (bundleFiles != null && bundleFiles.length > 0) {
            for (File file : bundleFiles) {
                if (file.getAbsolutePath().endsWith(".lock") && !liveLocks.contains(file.getAbsolutePath())) {
                    String temp = file.getAbsolutePath().replace(".lock", "");
                    File tempFile = new File(temp);
                    file.delete();
                    tempFile.delete();
                    Logger.logInfo(TAG, file.getAbsolutePath() + " and " + temp + " cleared");
                }
            }
        }

        // Same rule for the video directory, which syncDownloads itself does not fill.
        File[] videoFiles = StorageDirs.getVideoDir(AppState.getInstance().getContext()).listFiles();
        Logger.logInfo(TAG, "videoFiles " + (videoFiles == null ? 0 : videoFiles.length));
        if (videoFiles != null && videoFiles.length > 0) {
            for (File file : videoFiles) {
                if (file.getAbsolutePath().endsWith(".lock") && !liveLocks.contains(file.getAbsolutePath())) {
                    String temp = file.getAbsolutePath().replace(".lock", "");
                    File tempFile = new File(temp);
                    file.delete();
                    tempFile.delete();
                    Logger.logInfo(TAG, file.getAbsolutePath() + " and " + temp + " cleared");
                }
            }
        }
        Logger.logInfo(TAG, "clear unfinished lock file and orgFile success");
    }
}
