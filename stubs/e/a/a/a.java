// Stands in for the video composer library's fill mode (served nowhere); used by e.a.a.f.g_2.
package e.a.a;

public enum a {
    /** The whole video is fitted inside the output size, keeping its aspect, with black bars. */
    PRESERVE_ASPECT_FIT
}
