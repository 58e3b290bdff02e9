// Stands in for the face-effect SDK's time helper.
package app.digest.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** The current time as yyyyMMdd_HHmmss_SSS, for file names. */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
