// Stands in for the file-provider helper (served nowhere under this name): hands on to androidx's
// FileProvider, whose authority is the package name plus ".fileprovider".
package e.h.b.a;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class a {

    /** A content Uri for the file, to share with other apps. */
    public static Uri a(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
