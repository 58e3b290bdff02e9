/*
 * Shows short toasts centered on the screen, either on the calling thread or posted to the main
 * looper.
 */
package com.jaldanex.faceanimator.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.jaldanex.faceanimator.AppState;

public final class ToastUtils {

  public static void showToast(Context context, String content) {
    // Must run on a thread with a Looper, normally the UI thread.
    Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  public static void showToastOnMainThread(final String content) {
    // Each call posts to the main looper, so worker threads can call this and the toast still
    // shows on the UI thread.
    Handler handler = new Handler(AppState.getInstance().getContext().getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(
            AppState.getInstance().getContext(),
            content,
            Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    });
  }
}
