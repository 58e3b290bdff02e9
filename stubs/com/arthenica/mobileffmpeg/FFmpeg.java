// Stands in for mobile-ffmpeg's FFmpeg, whose native code runs on Android only: hands each command
// on to Debian's /usr/bin/ffmpeg.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    /** Runs the command on a new thread and reports its exit code there; returns its id. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        String[] arguments = parseArguments(command);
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

    /** Splits a command line as a shell would: on blanks, keeping quoted parts whole. */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
