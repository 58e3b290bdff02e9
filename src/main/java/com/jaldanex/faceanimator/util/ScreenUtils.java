/*
 * Reads screen metrics, converts dp, checks network state and picks a random catalog music, taking
 * its context from AppState.
 */
package com.jaldanex.faceanimator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.model.Music;

import java.util.Random;

public class ScreenUtils {

  public static int dpToPx(float dp) {
    DisplayMetrics metrics = AppState.getInstance().getContext().getResources().getDisplayMetrics();
    // At density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, which truncates to 26 px.
    return (int) ((dp * metrics.density) + 0.5f);
  }

  public static float getScreenAspectRatio() {
    int w = AppState.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
    int h = AppState.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
    // Width over height: a 1080 by 2340 screen gives about 0.4615.
    return w / (float) h;
  }

  /**
   * A random music of the catalog's musics, for a bundle that has none. Needs at least one music,
   * since nextInt throws IllegalArgumentException on zero.
   */
  public static Music getDefaultMusic() {
    int count = BundleDownloader.getInstance().getMusics().size();
    int index = new Random().nextInt(count);
    return BundleDownloader.getInstance().getMusics().get(index);
  }

  public static int getScreenHeight() {
    return AppState.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
  }

  public static int getScreenWidth() {
    return AppState.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the result is null, which counts as disconnected.
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    if (networkInfo != null) {
      return networkInfo.isConnected();
    }

    return false;
  }
}
