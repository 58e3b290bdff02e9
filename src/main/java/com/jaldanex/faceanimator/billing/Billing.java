/*
 * Wraps the Qonversion SDK in one shared instance for purchases and restores, and mirrors their
 * outcome into AppState's feature flag. init launches the SDK with the app object and a configured
 * key, then sets the device id as the user id; later calls return early. purchase and restore pass
 * their results to the small callback interfaces defined here.
 */
package com.jaldanex.faceanimator.billing;

import android.app.Activity;
import android.content.Context;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.ConfigKeys;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.tttd_App;
import com.jaldanex.faceanimator.util.DeviceIdHelper;
import com.qonversion.android.sdk.Qonversion;
import com.qonversion.android.sdk.QonversionError;
import com.qonversion.android.sdk.QonversionPermissionsCallback;
import com.qonversion.android.sdk.dto.QPermission;

import java.util.Map;

public class Billing {
    private static final String TAG = "a";

    public static Billing getInstance() {
        return Billing.InstanceHolder.INSTANCE;
    }

    /**
     * Holds the instance, which is created when getInstance first touches this class.
     */
    private static final class InstanceHolder {
        private static final Billing INSTANCE = new Billing();
    }

    private boolean initialized = false;

    private Billing() {
    }

    /**
     * context must be the tttd_App application object, or the cast throws ClassCastException.
     */
    public void init(Context context) {
        if (initialized) {
            Logger.logInfo(TAG, "already inited,return ");
            return;
        }
        Qonversion.launch(((tttd_App) context), ConfigKeys.tokenKey, false);
        Qonversion.setUserID(DeviceIdHelper.getDeviceId());
        initialized = true;
    }

    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        Qonversion.purchase(activity, productId, new QonversionPermissionsCallback() {
            @Override
            public void onError(QonversionError qonversionError) {
                // Any purchase error turns the feature off, and a null callback is allowed.
                AppState.getInstance().setFeatureEnabled(false);
                if (callback != null) {
                    callback.onResult(false, "code: " + qonversionError.getCode() + " msgs: " + qonversionError.getDescription());
                }
            }

            @Override
            public void onSuccess(Map<String, QPermission> map) {
                // Unlike restore, any success enables the feature without looking at the returned
                // permissions.
                AppState.getInstance().setFeatureEnabled(true);
                if (callback != null) {
                    callback.onResult(true, "");
                }
            }
        });
    }

    /**
     * callback must not be null here. Success reports pkPro true only when a pro permission is
     * present and active; otherwise the feature flag is left as it was, not cleared.
     */
    public void restore(RestoreCallback callback) {
        Qonversion.restore(new QonversionPermissionsCallback() {
            @Override
            public void onError(QonversionError qonversionError) {
                AppState.getInstance().setFeatureEnabled(false);
                callback.onResult(false, false, qonversionError.toString());
            }

            @Override
            public void onSuccess(Map<String, QPermission> map) {
                QPermission permission = map.get("pro");
                if (permission != null && permission.isActive()) {
                    AppState.getInstance().setFeatureEnabled(true);
                    callback.onResult(true, true, "");
                } else {
                    callback.onResult(true, false, "");
                }
            }
        });
    }

    public interface RestoreCallback {
        /**
         * success tells whether the restore call itself worked; pkPro tells whether the pro
         * permission is active.
         */
        void onResult(boolean success, boolean pkPro, String msg);
    }


    public interface PurchaseCallback {
        void onResult(boolean success, String msg);
    }
}
