// Stands in for the video composer library (served nowhere): hands on to Debian's ffmpeg. The
// overlay is drawn once on a bitmap of the output size, saved as PNG and laid over every frame.
package com.daasuu.mp4compose.composer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.filter.GlOverlayFilter;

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

public class Mp4Composer {

    /** Hears the outcome, on the composer's own thread. */
    public interface Listener {
        /** Progress from 0 to 1. */
        void onProgress(double progress);

        /** Never called by this replacement; kept for the callers' overrides. */
        void onCurrentWrittenVideoTime(long timeUs);

        /** Completed: the destination is written. */
        void onCompleted();

        /** Canceled. */
        void onCanceled();

        /** Failed. */
        void onFailed(Exception exception);
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");

    private final String source;
    private final String destination;
    private FillMode fillMode;
    private int width;
    private int height;
    private GlOverlayFilter overlay;
    private boolean mute;
    private Listener listener;

    public Mp4Composer(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * Unlike the library, where this setter and the other setters return the composer for
     * chaining, each setter here returns nothing, so calls cannot be chained.
     */
    public void fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    /** The output size; without a fill mode the video is stretched to it. */
    public void size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void filter(GlOverlayFilter overlay) {
        this.overlay = overlay;
    }

    /** True drops the sound. */
    public void mute(boolean mute) {
        this.mute = mute;
    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    /** Starts composing off the calling thread. */
    public void start() {
        // No cancel method is kept here, so a started run cannot be stopped and onCanceled is
        // never called, unlike the library, whose cancel ends a run with onCanceled.
        new Thread(this::compose, "composer").start();
    }

    private void compose() {
        File png = null;
        try {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-progress", "pipe:1", "-i", source));
            String fit = fillMode == FillMode.PRESERVE_ASPECT_FIT ? String.format(Locale.US,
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
                        listener.onProgress(Math.min(1, Long.parseLong(line.substring(12)) / 1e6 / duration));
                    } else if (!line.matches("\\w+=.*")) {
                        last = line;
                    }
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg failed: " + last);
            }
            listener.onCompleted();
        } catch (Exception exception) {
            listener.onFailed(exception);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }
}
