// Stands in for FileProvider7, the file-provider helper (served nowhere): hands on to androidx's
// FileProvider, whose authority is the package name plus ".fileprovider".
package com.zhy.base.fileprovider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProvider7 {

    /** A content Uri for the file, to share with other apps. */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
