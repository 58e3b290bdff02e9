// Stands in for the video composer library's fill mode (served nowhere); used by Mp4Composer.
package com.daasuu.mp4compose;

public enum FillMode {
    /** The whole video is fitted inside the output size, keeping its aspect, with black bars. */
    PRESERVE_ASPECT_FIT
}
