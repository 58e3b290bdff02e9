/*
 * Reads and writes the app's private shared preferences, opened on first use from the AppState
 * context. Non-empty strings are stored through StringDecoder.encode and read back through
 * StringDecoder.decode; empty strings skip both steps.
 */
package com.jaldanex.faceanimator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jaldanex.faceanimator.AppState;

public class PrefsUtils {

  public static SharedPreferences preferences;

  public static boolean getBoolean(String key) {
    // A missing key reads as false.
    return getPreferences().getBoolean(key, false);
  }

  public static SharedPreferences getPreferences() {
    if (preferences == null) {
      preferences = AppState.getInstance().getContext().getSharedPreferences("poie_anymoji_pref", Context.MODE_PRIVATE);
    }

    return preferences;
  }

  public static String getString(String key) {
    String str = getPreferences().getString(key, "");
    if (!TextUtils.isEmpty(str)) {
      str = StringDecoder.decode(str);
    }
    return str;
  }

  public static void putBoolean(String key, boolean value) {
    // commit writes synchronously, so the value is stored before this returns.
    getPreferences().edit().putBoolean(key, value).commit();
  }

  public static void putString(String key, String value) {
    if (!TextUtils.isEmpty(value)) {
      getPreferences().edit().putString(key, StringDecoder.encode(value)).commit();
    } else {
      // Null and empty values are both stored as "", so getString returns "" for either.
      getPreferences().edit().putString(key, "").commit();
    }
  }
}
