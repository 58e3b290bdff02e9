package com.jaldanex.faceanimator.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class PathUtils {

  /**
   * The file behind a picked audio: file URIs, external storage and media documents, and content
   * URIs whose provider gives a data column; null when none is found.
   */
  public static String getPathFromUri(Context context, Uri uri) {
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    if (DocumentsContract.isDocumentUri(context, uri)) {
      // Document ids look like "primary:Music/a.mp3" or "audio:42".
      String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
        return Environment.getExternalStorageDirectory() + "/" + id[1];
      }
      if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        return queryData(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{id[1]});
      }
    }
    return queryData(context, uri, null, null);
  }

  private static String queryData(Context context, Uri uri, String selection, String[] args) {
    String[] projection = {MediaStore.MediaColumns.DATA};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
      return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }
}
