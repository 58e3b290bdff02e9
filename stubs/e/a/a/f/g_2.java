// Stands in for the video composer library (served nowhere): hands on to Debian's ffmpeg. The
// overlay is drawn once on a bitmap of the output size, saved as PNG and laid over every frame.
package e.a.a.f;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import e.a.a.g.b;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class g_2 {

    /** Hears the outcome, on the composer's own thread. */
    public interface c_2 {
        /** Progress from 0 to 1. */
        void a(double progress);

        /** Never called by this replacement; kept for the callers' overrides. */
        void b(long value);

        /** Completed: the destination is written. */
        void c();

        /** Canceled. */
        void d();

        /** Failed. */
        void e(Exception exception);
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");

    private final String source;
    private final String destination;
    private e.a.a.a fillMode;
    private int width;
    private int height;
    private b overlay;
    private boolean mute;
    private c_2 listener;

    public g_2(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public void K(e.a.a.a fillMode) {
        this.fillMode = fillMode;
    }

    /** The output size; without a fill mode the video is stretched to it. */
    public void S(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void L(b overlay) {
        this.overlay = overlay;
    }

    /** True drops the sound. */
    public void Q(boolean mute) {
        this.mute = mute;
    }

    public void P(c_2 listener) {
        this.listener = listener;
    }

    /** Starts composing off the calling thread. */
    public void T() {
        new Thread(this::compose, "composer").start();
    }

    private void compose() {
        File png = null;
        try {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-progress", "pipe:1", "-i", source));
            String fit = fillMode == e.a.a.a.PRESERVE_ASPECT_FIT ? String.format(Locale.US,
                    ":force_original_aspect_ratio=decrease:force_divisible_by=2,pad=%d:%d:(ow-iw)/2:(oh-ih)/2", width, height) : "";
            String filter = String.format(Locale.US, "[0:v]scale=%d:%d%s,setsar=1", width, height, fit);
            if (overlay != null) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                overlay.drawOn(new Canvas(bitmap));
                png = File.createTempFile("overlay", ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                bitmap.recycle();
                command.addAll(Arrays.asList("-i", png.getPath()));
                filter += "[v];[v][1:v]overlay=0:0";
            }
            command.addAll(Arrays.asList("-filter_complex", filter + "[out]", "-map", "[out]", "-c:v", "libx264", "-pix_fmt", "yuv420p"));
            command.addAll(mute ? Arrays.asList("-an") : Arrays.asList("-map", "0:a?", "-c:a", "aac"));
            command.add(destination);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            double duration = 0;
            String last = "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    Matcher matcher = DURATION.matcher(line);
                    if (duration == 0 && matcher.find()) {
                        duration = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3));
                    } else if (line.matches("out_time_us=\\d+") && duration > 0) {
                        listener.a(Math.min(1, Long.parseLong(line.substring(12)) / 1e6 / duration));
                    } else if (!line.matches("\\w+=.*")) {
                        last = line;
                    }
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg failed: " + last);
            }
            listener.c();
        } catch (Exception exception) {
            listener.e(exception);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }
}
