package com.jaldanex.faceanimator.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of stored strings: Base64 of the UTF-8 bytes.
 */
public class StringDecoder {

  public static String encode(String value) {
    return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  public static String decode(String value) {
    return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
  }
}
