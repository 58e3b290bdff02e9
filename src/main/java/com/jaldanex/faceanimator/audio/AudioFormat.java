/*
 * Lists audio formats; each extension is the lowercase name, for example m4a.
 */
package com.jaldanex.faceanimator.audio;

public enum AudioFormat {
    AAC,
    MP3,
    M4A,
    WMA,
    WAV,
    FLAC;

    public String extension() {
        return this.name().toLowerCase();
    }
}
