/*
 * Parses JSON into an instance of a given class, using one Gson object built on first use and
 * reused afterwards.
 */
package com.jaldanex.faceanimator.util;

import com.google.gson.Gson;

public class JsonUtils {

  private static Gson gson;

  public static <T> T fromJson(String json, Class<T> clazz) {
    return getGson().fromJson(json, clazz);
  }

  private static Gson getGson() {
    if (gson == null) {
      gson = new Gson();
    }
    return gson;
  }
}
