package com.jaldanex.faceanimator.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {

  /**
   * Always a new bitmap, even at the same size, so the caller may recycle the original.
   */
  public static Bitmap scale(Bitmap bitmap, int width, int height) {
    Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    new Canvas(scaled).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
    return scaled;
  }
}
