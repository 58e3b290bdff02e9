// Stands in for mobile-ffmpeg's Config: the log level passed to Debian's ffmpeg, and the process
// runner that FFmpeg and the ffprobe replacement share.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Config {
    static volatile Level logLevel;

    /** Sets the log level of later ffmpeg runs. */
    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    /** Runs the command, logs and collects its output, and returns its exit code (1 when it can't start). */
    static int run(List<String> command, StringBuilder output) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    Log.d("mobile-ffmpeg", line);
                    output.append(line).append('\n');
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            Log.e("mobile-ffmpeg", "cannot run " + command.get(0), e);
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 255;
        }
    }
}
