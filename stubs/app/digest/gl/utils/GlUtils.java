// Stands in for the face-effect SDK's GL helper.
package app.digest.gl.utils;

import android.app.ActivityManager;
import android.content.Context;

public class GlUtils {

    /** The OpenGL ES major version to ask for: 3 when the device supports it, else 2. */
    public static int getGlVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000 ? 3 : 2;
    }
}
