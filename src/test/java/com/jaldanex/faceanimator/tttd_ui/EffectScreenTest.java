/*
 * Drives tttd_EffectBaseActivity under Robolectric: recording with the record button, choosing a
 * catalog music from the bottom sheet with its preview player, and picking an audio file through a
 * content provider. Work the activity posts to the main thread runs only when the looper is idled,
 * so waitUntil sleeps and idles in turns. Catalog tests start a CatalogServer and wait for
 * BundleDownloader's musics. A ShadowMediaPlayer create listener records every player made, so
 * tests can inspect the preview one. tearDown returns the catalog URL to a closed port.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.audio.AudioJobsTest;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.server.CatalogServer;
import com.jaldanex.faceanimator.util.PrefsUtils;

import app.digest.storage.StorageDirs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EffectScreenTest {
    /** In the picker app's place: serves the file whose path the Uri carries, as a picker does. */
    public static class PickerProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only for readers that stream the content instead of using
            // the path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports audio/wav, matching the tone the picker test hands over.
            return "audio/wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        // Points the catalog back at a closed port so later tests never reach this test's server.
        System.setProperty("faceanimator.catalog.url", "http://127.0.0.1:9/");
        PrefsUtils.preferences = null;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s; idling after each sleep runs the callbacks the
        // activity posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A template whose bundle and music point at a closed local port. */
    private static EffectBundle smileBundle() {
        // Port 9 refuses connections, so nothing for this template downloads; tests using it rely
        // only on its names and the recording path.
        return new Gson().fromJson("{\"name\":\"Smile\",\"bundleUrl\":\"http://127.0.0.1:9/smile.bundle\","
                + "\"music\":{\"name\":\"Happy\",\"url\":\"http://127.0.0.1:9/happy.aac\"}}", EffectBundle.class);
    }

    private static tttd_EffectBaseActivity open(EffectBundle bundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), tttd_EffectBaseActivity.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(tttd_EffectBaseActivity.class, intent).setup().get();
    }

    /** Loads the served catalog, waits for both its musics and opens its first template, recording the players made. */
    private tttd_EffectBaseActivity openServedTemplate() throws Exception {
        // A new server per test, serving from this test's temporary folder.
        System.setProperty("faceanimator.catalog.url", CatalogServer.start(tmp.getRoot()));
        BundleDownloader downloader = BundleDownloader.getInstance();
        downloader.reload();
        // The second music being cached and unlocked means its download has finished.
        waitUntil(() -> downloader.getMusics().size() == 2 && downloader.isMusicCached(downloader.getMusics().get(1))
                && !downloader.isMusicLocked(downloader.getMusics().get(1)));
        // Every player reports a 3 s length, and the create listener is set before opening so each
        // player the activity makes is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return open(downloader.getItems().get(0));
    }

    /** Opens the music sheet and returns its list; the sheet's preview player is the first one made from here. */
    private ListView openMusicSheet(tttd_EffectBaseActivity activity) {
        // Clearing first makes players.get(0) the sheet's preview player.
        players.clear();
        activity.findViewById(R.id.pktu_music_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The music sheet is the latest dialog shown; its list holds one row per music.
        return ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.music_list);
    }

    private static float duration(String path) {
        return Float.parseFloat(FFprobe.getMediaInformation(path).getDuration());
    }

    @Test
    public void recordingOfTwoSecondsOrLessIsDiscardedAndALongerOneOpensTheEditor() throws Exception {
        tttd_EffectBaseActivity activity = open(smileBundle());
        assertEquals("Happy", ((TextView) activity.findViewById(R.id.pktu_music_name)).getText().toString());
        // The tips view is showing when the screen opens.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pktu_tips).getVisibility());
        View record = activity.findViewById(R.id.pktu_record);

        // A recording of about 300 ms is too short, so the activity shows "Video too short" and
        // starts no screen.
        record.performClick();
        Thread.sleep(300);
        record.performClick();
        waitUntil(() -> "Video too short".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 2300 ms is past the two-second limit, so this recording counts.
        record.performClick();
        Thread.sleep(2300);
        // Back during a recording leaves the activity open.
        activity.findViewById(R.id.pktu_back).performClick();
        assertFalse(activity.isFinishing());
        record.performClick();
        // Stopping the long recording finishes the activity and starts the editor with the path of
        // a non-empty video.
        waitUntil(activity::isFinishing);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(tttd_VideoEditAcivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(editor.getStringExtra("path")).length() > 0);
    }

    @Test
    public void musicSheetPlaysAPreviewAndSelectsAMusic() throws Exception {
        tttd_EffectBaseActivity activity = openServedTemplate();
        ListView list = openMusicSheet(activity);
        MediaPlayer preview = players.get(0);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // In this list Calm's row is child 2 and Happy's child 1, as both sheet tests rely on.
        View calm = list.getChildAt(2);
        assertEquals("Calm", ((TextView) calm.findViewById(R.id.music_name)).getText().toString());
        // The first tap starts the preview and shows the row's use button; a second tap on the
        // same row stops it and hides the button.
        calm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isPlaying());
        assertEquals(View.VISIBLE, calm.findViewById(R.id.music_use).getVisibility());
        calm.performClick();
        assertFalse(preview.isPlaying());
        assertEquals(View.INVISIBLE, calm.findViewById(R.id.music_use).getVisibility());

        // A third tap plays the row again so its use button shows; tapping use closes the sheet
        // and shows Calm's name.
        calm.performClick();
        calm.findViewById(R.id.music_use).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("Calm", ((TextView) activity.findViewById(R.id.pktu_music_name)).getText().toString());
        // Music shorter than 30 s is repeated to at least 30 s.
        File calmFile = new File(BundleDownloader.getInstance().getMusics().get(1).getPath());
        // The 3 s length comes only from the shadow player; FFprobe on the real file shows that a
        // short music is lengthened at its own path to at least 30 s.
        waitUntil(() -> calmFile.length() > 0 && duration(calmFile.getPath()) >= 30f);
    }

    @Test
    public void musicDownloadedWhileAnotherPlaysTakesOverThePreview() throws Exception {
        tttd_EffectBaseActivity activity = openServedTemplate();
        ListView list = openMusicSheet(activity);
        MediaPlayer preview = players.get(0);
        // As on a device, a call the player's state does not allow throws.
        shadowOf(preview).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        BundleDownloader downloader = BundleDownloader.getInstance();
        File happyFile = new File(downloader.getMusics().get(0).getPath());
        // Deleting Happy's file makes a tap on its row start a new download.
        assertTrue(happyFile.delete());
        // Happy is downloaded again while Calm, cached, is set on the player at once.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        // Happy's download ends after Calm was already set; the preview must then switch to
        // Happy's file and keep playing.
        waitUntil(() -> preview.isPlaying() && DataSource.toDataSource(happyFile.getPath()).equals(shadowOf(preview).getDataSource()));
        assertTrue(happyFile.length() > 0);
    }

    @Test
    public void pickedContentFileIsCopiedConvertedAndShown() throws Exception {
        tttd_EffectBaseActivity activity = open(smileBundle());
        activity.findViewById(R.id.pktu_music_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_file).performClick();
        // Choosing a file launches an ACTION_GET_CONTENT request for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Registers PickerProvider under the authority "picker".
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        // A 30 s player length for the picked audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        File picked = AudioJobsTest.tone(tmp.getRoot(), "rain wave.wav", 2);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker" + picked.getPath())));
        TextView name = activity.findViewById(R.id.pktu_music_name);
        // The shown name drops the space, "rain wave.wav" becoming "rainwave.wav", and the copy
        // under that name in the music folder matches the picked file's length.
        waitUntil(() -> "rainwave.wav".equals(name.getText().toString()));
        File musicDir = StorageDirs.getMusicDir(activity);
        assertEquals(picked.length(), new File(musicDir, "rainwave.wav").length());
        // Converted to AAC (an ADTS stream), then lengthened as any short music.
        File aac = new File(musicDir, "rainwave.aac");
        // The copy is converted to AAC beside it, then lengthened to at least 30 s like any short
        // music.
        waitUntil(() -> aac.length() > 0 && duration(aac.getPath()) >= 30f);
        byte[] head = Files.readAllBytes(aac.toPath());
        // An ADTS frame starts with a 12-bit sync word of all ones: the first byte is 0xFF and the
        // top four bits of the second are set.
        assertTrue((head[0] & 0xFF) == 0xFF && (head[1] & 0xF0) == 0xF0);
    }
}
