package com.jaldanex.faceanimator.tttd_ui.dialog;

import android.app.Activity;

/**
 * Asks for a store rating; confirm runs the callback, cancel closes the dialog.
 */
public class StoreReviewDialog {

    public void show(Activity activity, Runnable onConfirm) {
        TwoButtonDialog.show(activity, "Do you like the app? Please rate us in the store.", "Rate", onConfirm);
    }
}
