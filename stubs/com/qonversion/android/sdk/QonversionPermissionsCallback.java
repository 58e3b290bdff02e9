package com.qonversion.android.sdk;

import com.qonversion.android.sdk.dto.QPermission;

import java.util.Map;

/**
 * Stand-in for the Qonversion billing SDK's permissions callback.
 */
public interface QonversionPermissionsCallback {
    void onSuccess(Map<String, QPermission> permissions);

    void onError(QonversionError error);
}
