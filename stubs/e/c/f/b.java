// Stands in for the face-effect SDK's file helper: asset set-up and file copy.
package e.c.f;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class b {

    /** Unpacks the SDK's model assets; the stand-in SDK has none, so there is nothing to unpack. */
    public static void a(Context context) {
    }

    /** Copies from to to, replacing it. */
    public static void c(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
