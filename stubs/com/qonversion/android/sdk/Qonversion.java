package com.qonversion.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qonversion.android.sdk.dto.QPermission;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Qonversion billing SDK. No store is reached and it answers unpaid: a restore
 * completes with no permission and a purchase fails. Only a test's own call to setPaidForTest
 * makes it answer with an active "pro" permission.
 */
public class Qonversion {
    private static final String TAG = "Qonversion";
    private static boolean paid = false;

    public static void launch(Application context, String projectKey, boolean observeMode) {
        Log.i(TAG, "launch");
    }

    public static void setUserID(String userID) {
        Log.i(TAG, "setUserID " + userID);
    }

    public static void purchase(Activity context, String id, QonversionPermissionsCallback callback) {
        if (paid) {
            callback.onSuccess(permissions());
        } else {
            callback.onError(new QonversionError("BillingUnavailable", "no store to buy " + id + " from"));
        }
    }

    public static void restore(QonversionPermissionsCallback callback) {
        callback.onSuccess(permissions());
    }

    /**
     * For tests only.
     */
    public static void setPaidForTest(boolean paid) {
        Qonversion.paid = paid;
    }

    private static Map<String, QPermission> permissions() {
        Map<String, QPermission> permissions = new HashMap<>();
        if (paid) {
            permissions.put("pro", new QPermission(true));
        }
        return permissions;
    }
}
