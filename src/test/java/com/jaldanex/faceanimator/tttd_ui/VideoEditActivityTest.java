/*
 * Robolectric tests of the video editor with native graphics. Several tests make real MP4 files
 * with the host's ffmpeg and inspect the output with ffprobe. open starts the editor through its
 * static start helper from a plain activity, so the intent carries the path in the form the caller
 * sends. It then gives the view's prepared listener a player prepared on that path. waitUntil
 * sleeps between drains of the main looper, so results that come from outside the looper can still
 * arrive. Saved files land in the FaceAnimator folder of external storage.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import com.jaldanex.faceanimator.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it after; the input recordings are
     * written here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the editor as the effect screen does, then plays the part of the platform's player. */
    private tttd_VideoEditAcivity open(File video) throws Exception {
        // A bare activity acts as the caller, so the intent built by start can be captured and
        // replayed into the editor.
        Activity effect = Robolectric.buildActivity(Activity.class).setup().get();
        tttd_VideoEditAcivity.start(effect, video.getPath(), "My Song");
        Intent intent = shadowOf(effect).getNextStartedActivity();
        tttd_VideoEditAcivity activity = Robolectric.buildActivity(tttd_VideoEditAcivity.class, intent).setup().get();
        VideoView videoView = activity.findViewById(R.id.video_view);
        // During setup the editor must put exactly the passed path on its VideoView.
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        // The registered 1000 ms clip lets the shadow player prepare on this path. Calling the
        // listener that the editor registered then runs the editor's own on-prepared code with
        // that player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return activity;
    }

    private File recording() throws Exception {
        File video = tmp.newFile("rec.mp4");
        // Writes a one-second 160x90 test pattern at 10 fps with a sine tone, encoded as H.264 and
        // AAC, so that later checks can tell a video stream from an audio stream. -y overwrites
        // the empty file that newFile created.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=160x90:d=1:r=10", "-f", "lavfi", "-i", "sine=d=1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath());
        return video;
    }

    private static byte[] run(String... command) throws Exception {
        // Merges stderr into stdout and reads all the output before waiting, so a full pipe cannot
        // stall the process. A nonzero exit fails the test with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(new String(out, StandardCharsets.UTF_8), 0, process.waitFor());
        return out;
    }

    private static String streams(File video) throws Exception {
        // Prints one csv line per stream, such as video,1080,1080 or audio, and joins the lines
        // with spaces so a test can compare the whole list.
        return new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "csv=p=0", video.getPath()),
                StandardCharsets.UTF_8).trim().replace('\n', ' ');
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, and drains the main looper on
        // each round. The final assert fails if the condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void saveMutedWritesSquareVideoWithWatermarkAndNoSound() throws Exception {
        tttd_VideoEditAcivity activity = open(recording());
        // Sound is switched off before saving, so the saved file must have a video stream and
        // nothing else.
        activity.findViewById(R.id.pktu_sound_toggle).performClick();
        activity.findViewById(R.id.pktu_edit_save).performClick();
        // String.valueOf turns a missing toast into "null", so polling before any toast appears
        // cannot throw.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Video saved at "));

        File saved = new File(ShadowToast.getTextOfLatestToast().substring("Video saved at ".length()));
        // The save path is whatever follows the toast's prefix. The canonical parent must be the
        // FaceAnimator folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FaceAnimator"), saved.getParentFile().getCanonicalFile());
        int side = activity.getResources().getDisplayMetrics().widthPixels;
        // The output is square with the screen width as its side. For example, a 1080 px wide
        // display gives exactly video,1080,1080 and no audio line.
        assertEquals("video," + side + "," + side, streams(saved));
        // The orange watermark covers the top left corner, above the black bar of the fitted video.
        byte[] pixel = run("ffmpeg", "-v", "error", "-i", saved.getPath(), "-vf", "format=rgb24,crop=1:1:20:20", "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // The crop yields one rgb24 pixel of three bytes. Red above 180 with blue below 80 accepts
        // orange and rejects black, which is 0 in every byte.
        assertTrue((pixel[0] & 0xff) > 180 && (pixel[2] & 0xff) < 80);
        // The progress dialog must be dismissed once saving has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareOpensChooserWithContentUriOfVideoWithSound() throws Exception {
        tttd_VideoEditAcivity activity = open(recording());
        activity.findViewById(R.id.pktu_edit_share).performClick();
        // peek leaves the intent queued, so it can be taken and checked below.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Face Animator"));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The video is handed out through the app's FileProvider authority as a content URI, not
        // as a file path.
        assertEquals("com.jaldanex.faceanimator.fileprovider", uri.getAuthority());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "FaceAnimator").listFiles();
        assertEquals(1, saved.length);
        // Exactly one file exists in the save folder, and the shared URI ends with its name, so
        // share sends the file it just saved.
        assertTrue(uri.getPath().endsWith(saved[0].getName()));
        // Sound was left on, so the last stream listed is audio.
        assertTrue(streams(saved[0]).endsWith("audio"));
    }

    @Test
    public void completedPreviewStartsAgainOnTheViewsNewPlayer() throws Exception {
        // An empty file is enough here, because open prepares the shadow player from the
        // registered media info and not from the file's contents.
        File video = tmp.newFile("clip.mp4");
        VideoView videoView = open(video).findViewById(R.id.video_view);
        // Setting the path again releases the player that completed, as the platform's view does.
        MediaPlayer completed = new MediaPlayer();
        // EMULATE plus release makes this player act like a real released one. The completion
        // listener receives it as the player that finished.
        shadowOf(completed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        completed.release();
        shadowOf(videoView).getOnCompletionListener().onCompletion(completed);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        // START shows that the view itself was told to play again after its path was set again.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void backStopsTheViewsPlayerAndDeletesTheRecording() throws Exception {
        File video = tmp.newFile("clip.mp4");
        tttd_VideoEditAcivity activity = open(video);
        activity.findViewById(R.id.pktu_back).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getCurrentVideoState());
        // The recording the editor was given is deleted on back, so the editor owns that file.
        assertFalse(video.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedComposingDismissesDialogAndSavesNothing() throws Exception {
        File broken = tmp.newFile("broken.mp4");
        // Bytes that are not a video make composing fail.
        Files.write(broken.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        tttd_VideoEditAcivity activity = open(broken);
        activity.findViewById(R.id.pktu_edit_save).performClick();
        // The dialog is captured right after the click, while composing is still running, and then
        // polled until it closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        waitUntil(() -> !dialog.isShowing());
        // No toast was shown at all, neither the saved message nor an error text.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
