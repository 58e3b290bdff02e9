/*
 * Holds file helpers: copying a content URI into a file, making timestamps, taking file names from
 * URLs and building output paths for saved videos.
 */
package com.jaldanex.faceanimator.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

  public static boolean copyUriToFile(Context context, Uri uri, File file) {
    // The resolver can return null, which gives false; both streams close via try-with-resources,
    // and an IOException also gives false.
    try (InputStream is = context.getContentResolver().openInputStream(uri)) {
      if (is == null) {
        return false;
      }

      try (OutputStream fos = new FileOutputStream(file)) {
        final int BUFFER_SIZE = 10240;
        int cnt = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // Copies in 10240-byte chunks until read returns -1 at end of stream.
        while ((cnt = is.read(buffer)) != -1) {
          fos.write(buffer, 0, cnt);
        }
      }

      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  public static final String getTimestamp() {
    // Produces 14 digits, from year down to second in local time, so two calls within the same
    // second give the same text.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    return df.format(new Date(System.currentTimeMillis()));
  }

  public static String getFileNameFromUrl(String url) {
    // Drops the query, then takes the last path segment: "a/b/c.mp4?x=1" gives "c.mp4". Since
    // split drops trailing empty parts, "a/b/" gives "b".
    String str = url.split("\\?")[0];
    String[] arr = str.split("/");
    return arr[arr.length - 1];
  }

  public static String buildVideoPath(String videoUrl, String musicName, boolean withMusic, boolean video) {
    String s = File.separator;
    videoUrl.substring(videoUrl.lastIndexOf(s) + 1);
    String parent = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FaceAnimator/";
    File file = new File(parent);
    if (!file.exists()) {
      file.mkdirs();
    }
    // Removes spaces from the music name, so "My Song" becomes "MySong_" plus the 14-digit
    // timestamp plus ".mp4".
    return parent + s + musicName.replaceAll(" ", "") + "_" + getTimestamp() + ".mp4";
  }
}
