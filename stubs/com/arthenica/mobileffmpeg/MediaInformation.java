// Stands in for mobile-ffmpeg's MediaInformation: what ffprobe reported about a file.
package com.arthenica.mobileffmpeg;

public class MediaInformation {
    private final String duration;

    MediaInformation(String duration) {
        this.duration = duration.isEmpty() || duration.equals("N/A") ? null : duration;
    }

    /** The duration in seconds as text, or null when it is unknown. */
    public String getDuration() {
        return duration;
    }
}
