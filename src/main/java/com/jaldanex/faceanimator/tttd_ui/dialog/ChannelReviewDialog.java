package com.jaldanex.faceanimator.tttd_ui.dialog;

import android.app.Activity;

/**
 * Asks for a review; confirm runs the callback, cancel closes the dialog.
 */
public class ChannelReviewDialog {

    public void show(Activity activity, Runnable onConfirm) {
        TwoButtonDialog.show(activity, "Enjoying the app? Leave us a review and get a free trial of the yearly plan.", "Review", onConfirm);
    }
}
