/*
 * Returns a device id made of "id" followed by a random UUID, which is created when first needed
 * and stored in preferences so later calls return the same id.
 */
package com.jaldanex.faceanimator.util;

import android.text.TextUtils;

import com.debug.log.DebugLog;

import java.util.UUID;

public class DeviceIdHelper {

  public static String getDeviceId() {
    StringBuilder id = new StringBuilder();
    try {
      String uuid = getUUID();
      if (!TextUtils.isEmpty(uuid)) {
        // The 36-character UUID text plus the prefix gives a 38-character id.
        id.append("id").append(uuid);
        DebugLog.print("getDeviceId : " + id.toString());
        return id.toString();
      }
    } catch (final Exception e) {
      e.printStackTrace();
      id.append("id").append(getUUID());
    }

    DebugLog.print("getDeviceId : " + id.toString());
    return id.toString();
  }

  public static String getUUID() {
    String uuid = PrefsUtils.getString("uuid");
    // A missing or empty stored value creates and saves a new UUID; every later call reads that
    // saved value.
    if (TextUtils.isEmpty(uuid)) {
      uuid = UUID.randomUUID().toString();
      PrefsUtils.putString("uuid", uuid);
    }

    DebugLog.print("getUUId : " + uuid);
    return uuid;
  }
}
