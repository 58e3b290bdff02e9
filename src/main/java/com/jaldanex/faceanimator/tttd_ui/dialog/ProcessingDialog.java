package com.jaldanex.faceanimator.tttd_ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A dialog that can't be cancelled, with a bar showing the percent done while a video is written.
 */
public class ProcessingDialog {

    private ProgressDialog dialog;

    public void show(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Processing…");
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setProgress(int percent) {
        dialog.setProgress(percent);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
