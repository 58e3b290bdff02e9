package com.jaldanex.faceanimator.tttd_ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.jaldanex.faceanimator.R;

/**
 * The review dialogs' common form: a text, a cancel button that closes it and a confirm button
 * that closes it and runs the callback.
 */
class TwoButtonDialog {

    static void show(Activity activity, String text, String confirmText, Runnable onConfirm) {
        Dialog dialog = new Dialog(activity, R.style.Pktu_dlg_normal);
        dialog.setContentView(R.layout.tttd_dialog_review);
        ((TextView) dialog.findViewById(R.id.pktu_dialog_text)).setText(text);
        TextView confirm = dialog.findViewById(R.id.pktu_dialog_confirm);
        confirm.setText(confirmText);
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });
        dialog.findViewById(R.id.pktu_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
