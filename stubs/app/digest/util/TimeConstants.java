// Stands in for the face-effect SDK's time constants.
package app.digest.util;

public class TimeConstants {
    public static final long NANOS_PER_MILLI = 1000000L;
}
