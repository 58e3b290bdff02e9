/*
 * Static configuration strings, plus a helper that resolves a "log" directory under the app's
 * external Documents files folder.
 */
package com.jaldanex.faceanimator;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ConfigKeys {
    public static String payloadKey = "xIS5jKzkUhi91qySWbF8tqxG3bicvNjTX5qCzfAO3/GxhQQVM8hp/tRnpLVISN5aZf74k+FMR+ILl93fdRk7G2gZJGxgSV4EZo6IsIro+Ngp7XHJauM/SfnPbzfs/OHO";
    public static String tokenKey = "YOUR_TOKEN_KEY";
    public static String appsFlyerKey = "YOUR_APPSFLYER_DEV_KEY";

    public static class LogPaths {
        public static String logDirPath(Context context) {
            File dir = logDir(context);
            // Gives an empty string instead of null when the directory is missing, so callers
            // always receive a String.
            return dir != null && dir.exists() ? dir.getAbsolutePath() : "";
        }

        public static File logDir(Context context) {
            File logDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                    "log");
            if (!logDir.exists()) {
                // A failed mkdirs yields null, which logDirPath turns into an empty string.
                if (!logDir.mkdirs()) {
                    logDir = null;
                }
            }
            return logDir;
        }
    }
}
