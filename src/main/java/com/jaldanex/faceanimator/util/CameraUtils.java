package com.jaldanex.faceanimator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

public class CameraUtils {

  /**
   * The front camera's sensor orientation in degrees, or 0 when there is no front camera.
   */
  public static int getCameraOrientation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return info.orientation;
      }
    }
    return 0;
  }

  /**
   * The NV21 preview frame turned upright and mirrored like a selfie, scaled to width; null when
   * the frame can't be decoded.
   */
  public static Bitmap convertFrameToBitmap(byte[] nv21, Camera camera, int width) {
    try {
      Camera.Size size = camera.getParameters().getPreviewSize();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null)
          .compressToJpeg(new Rect(0, 0, size.width, size.height), 80, jpeg);
      Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
      if (frame == null) {
        return null;
      }
      int orientation = getCameraOrientation();
      // A quarter turn swaps the sides, so the frame's height becomes the bitmap's width.
      float scale = width / (float) (orientation % 180 == 0 ? frame.getWidth() : frame.getHeight());
      Matrix matrix = new Matrix();
      matrix.postRotate(orientation);
      matrix.postScale(-scale, scale);
      return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
