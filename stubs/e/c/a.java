// Stands in for the face-effect SDK's set-up entry point (a renderer SDK, not rebuilt): the
// stand-in has no tracker, models or licence to start, so set-up has nothing to do.
package e.c;

import android.content.Context;

public class a {

    public static void G(Context context) {
    }
}
