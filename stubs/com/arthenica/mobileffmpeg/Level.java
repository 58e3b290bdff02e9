// Stands in for mobile-ffmpeg's log Level: the value given to Debian's ffmpeg as -loglevel.
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_VERBOSE("verbose");

    final String value;

    Level(String value) {
        this.value = value;
    }
}
