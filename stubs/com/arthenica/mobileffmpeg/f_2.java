// Stands in for mobile-ffmpeg's log Level: the value given to Debian's ffmpeg as -loglevel.
package com.arthenica.mobileffmpeg;

public enum f_2 {
    AV_LOG_VERBOSE("verbose");

    final String value;

    f_2(String value) {
        this.value = value;
    }
}
