// Stands in for mobile-ffmpeg's FFprobe: reads a file's media information with Debian's
// /usr/bin/ffprobe.
package com.arthenica.mobileffmpeg;

import java.util.List;

public class FFprobe {

    /** The file's media information, or null when ffprobe can't read it. */
    public static MediaInformation getMediaInformation(String path) {
        StringBuilder output = new StringBuilder();
        int rc = Config.run(List.of("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", path), output);
        return rc == 0 ? new MediaInformation(output.toString().trim()) : null;
    }
}
