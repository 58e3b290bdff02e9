/*
 * Runs AudioMerger and AudioConverter on real audio files made by the system ffmpeg binary and
 * measured with FFprobe. Each helper turns the job's callback into a CompletableFuture and waits
 * up to 30 seconds, so a job that never calls back fails with a timeout. Merging repeats a file in
 * place; converting writes an AAC file next to its source; bad input must arrive through onError.
 */
package com.jaldanex.faceanimator.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.arthenica.mobileffmpeg.FFprobe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The merger and the converter, handing on to Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A sine tone of the given length, encoded as the name's extension says. */
    public static File tone(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        // The lavfi sine source makes a tone lasting the given seconds, and ffmpeg chooses the
        // output format from the file's extension; waitFor blocks until the process has exited.
        new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=" + seconds, file.getPath())
                .inheritIO().start().waitFor();
        return file;
    }

    static float duration(File file) {
        // FFprobe returns the duration as text in seconds, parsed to a float here.
        return Float.parseFloat(FFprobe.getMediaInformation(file.getPath()).getDuration());
    }

    /**
     * Plain text under an audio extension, so the tools find the file but fail to decode it.
     */
    private File garbage(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), "not audio".getBytes());
        return file;
    }

    private Object merge(File source, int copies) throws Exception {
        // The future completes with either the exception or "ok", so one return value carries both
        // outcomes for the assertions.
        CompletableFuture<Object> result = new CompletableFuture<>();
        AudioMerger.create(RuntimeEnvironment.getApplication()).setSourceFile(source).setCopyCount(copies)
                .setCallback(new CompletionCallback() {
                    public void onError(Exception e) {
                        result.complete(e);
                    }

                    public void onSuccess() {
                        result.complete("ok");
                    }
                }).merge();
        return result.get(30, TimeUnit.SECONDS);
    }

    private Object convert(File source) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        AudioConverter.create(RuntimeEnvironment.getApplication()).setSourceFile(source).setTargetFormat(AudioFormat.AAC)
                .setCallback(new FileCallback() {
                    public void onError(Exception e) {
                        result.complete(e);
                    }

                    public void onFileReady(File file) {
                        result.complete(file);
                    }
                }).convert();
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void mergerRepeatsTheSourceInPlaceAndCleansUp() throws Exception {
        // A folder name with a space checks that paths reach ffmpeg in one piece.
        File dir = tmp.newFolder("my music");
        File source = tone(dir, "song.aac", 2);
        assertEquals("ok", merge(source, 3));
        // Three copies of a 2 s tone give about 6 s, checked within a 0.3 s tolerance.
        assertEquals(6f, duration(source), 0.3f);
        // Only song.aac is left, so any intermediate files of the merge have been removed.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void mergerReportsMissingAndUnreadableSources() throws Exception {
        assertTrue(merge(new File(tmp.getRoot(), "none.aac"), 2) instanceof Exception);
        File bad = garbage("bad.aac");
        assertTrue(merge(bad, 2) instanceof Exception);
        // After a failed merge the source still holds its original bytes.
        assertEquals("not audio", new String(Files.readAllBytes(bad.toPath())));
    }

    @Test
    public void converterWritesAacBesideTheSource() throws Exception {
        File dir = tmp.newFolder("my music");
        File aac = (File) convert(tone(dir, "wave.wav", 2));
        // The output keeps the base name with the extension changed: wave.wav becomes wave.aac in
        // the same folder.
        assertEquals(new File(dir, "wave.aac"), aac);
        assertEquals(2f, duration(aac), 0.2f);
    }

    @Test
    public void converterReportsMissingAndUndecodableSources() throws Exception {
        assertTrue(convert(new File(tmp.getRoot(), "none.mp3")) instanceof Exception);
        assertTrue(convert(garbage("bad.mp3")) instanceof Exception);
    }
}
