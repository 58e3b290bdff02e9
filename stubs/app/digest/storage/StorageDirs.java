package app.digest.storage;

import android.content.Context;

import java.io.File;

/**
 * Stands in for the face-effect SDK's storage folders: bundle, music and video folders made on
 * demand under the app's external files folder.
 */
public class StorageDirs {

    public static File getBundleDir(Context context) {
        return dir(context, "bundles");
    }

    public static File getMusicDir(Context context) {
        return dir(context, "musics");
    }

    public static File getVideoDir(Context context) {
        return dir(context, "videos");
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }
}
