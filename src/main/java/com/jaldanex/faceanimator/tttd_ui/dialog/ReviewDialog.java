package com.jaldanex.faceanimator.tttd_ui.dialog;

import android.app.Activity;

/**
 * Offers the yearly subscription once a review was given; confirm runs the callback, cancel
 * closes the dialog.
 */
public class ReviewDialog {

    public void show(Activity activity, Runnable onConfirm) {
        TwoButtonDialog.show(activity, "Thanks for your review! Start the 3-day free trial of the yearly plan.", "Start trial", onConfirm);
    }
}
