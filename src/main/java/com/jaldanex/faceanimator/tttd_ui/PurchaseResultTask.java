/*
 * Applies one purchase outcome for the subscribe screen, which posts it with runOnUiThread: on
 * success it logs two analytics events, shows a success toast, opens the main screen and finishes
 * that activity; on failure it only shows a toast with the message appended.
 */
package com.jaldanex.faceanimator.tttd_ui;

import com.jaldanex.faceanimator.analytics.Analytics;
import com.jaldanex.faceanimator.util.ToastUtils;

class PurchaseResultTask implements Runnable {

    final tttd_SubscribeActivity activity;
    final boolean success;
    final String message;

    PurchaseResultTask(tttd_SubscribeActivity activity, boolean success, String message) {
        this.activity = activity;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        if (success) {
            Analytics.logEvent("y_3d_5999_s1_success");
            Analytics.logEvent("total_sub_success");
            ToastUtils.showToastOnMainThread("Purchase success");
            tttd_MainActivity.start(activity);
            activity.finish();
        } else {
            ToastUtils.showToastOnMainThread("Purchase failed " + message);
        }
    }

}
