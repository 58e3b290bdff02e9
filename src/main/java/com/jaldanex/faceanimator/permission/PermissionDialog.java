/*
 * Shows a dialog that explains why a permission is needed, then either opens the settings screen
 * through the activity or simply closes.
 */
package com.jaldanex.faceanimator.permission;

import android.Manifest;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.tttd_ui.BaseActivity;

public class PermissionDialog {
    public void show(BaseActivity activity, String permission) {
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.Pktu_dlg_normal);
        dialog.setContentView(R.layout.tttd_dialog_permission);
        dialog.show();
        Window window = dialog.getWindow();
        TextView textView = window.findViewById(R.id.poie_permission_text);
        // Only camera and storage have their own text; every other permission gets the microphone
        // text, and a null permission throws NullPointerException.
        if (permission.equals(Manifest.permission.CAMERA)) {
            textView.setText("Allow camera access to take pictures, record videos. To continue, you'll need to allow camera access in Settings. ");
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            textView.setText("Allow storage access to use camera to save your 3D avatar videos. To continue, you'll need to allow storage access in Settings. ");
        } else {
            textView.setText("Allow microphone access to record videos, and more. To continue, you'll need to allow microphone access in Settings.");
        }
        // Dismisses before calling openPermissionSettings, so the dialog is already closed when
        // the settings screen opens.
        window.findViewById(R.id.poie_permission_go).setOnClickListener(v -> {
            dialog.dismiss();
            activity.openPermissionSettings();
        });
        window.findViewById(R.id.poie_permission_cancel).setOnClickListener(v -> dialog.dismiss());
    }

}
