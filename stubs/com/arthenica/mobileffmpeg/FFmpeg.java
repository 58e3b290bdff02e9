// Stands in for mobile-ffmpeg's FFmpeg, whose native code runs on Android only: hands each command
// on to Debian's /usr/bin/ffmpeg.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    /** Runs ffmpeg with these arguments on a new thread and reports its exit code there; returns its id. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> callback.apply(executionId, execute(arguments)), "ffmpeg-" + executionId).start();
        return executionId;
    }

    /** Runs ffmpeg with these arguments and returns its exit code. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-nostdin"));
        if (Config.logLevel != null) {
            command.add("-loglevel");
            command.add(Config.logLevel.value);
        }
        command.addAll(List.of(arguments));
        return Config.run(command, new StringBuilder());
    }
}
