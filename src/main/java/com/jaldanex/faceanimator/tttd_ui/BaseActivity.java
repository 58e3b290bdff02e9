package com.jaldanex.faceanimator.tttd_ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar.tttd_ThemeUtilsTopSnackBarTttd;

/**
 * Superclass of every screen: loading dialog, top messages, alerts and the outside pages the
 * screens open.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "BaseActivity";

    private ProgressDialog loadingDialog;

    public void showLoading(String message, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    /**
     * May be called from any thread: Dialog.dismiss hands itself to the UI thread.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows the message in a bar at the top of the screen for the short duration.
     */
    public void showMessage(String message) {
        tttd_ThemeUtilsTopSnackBarTttd.make(findViewById(android.R.id.content), message, -1).show();
    }

    public void showErrorMessage(String message) {
        showMessage(message);
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Opens the network-lost screen; the message is only logged.
     */
    public void showNetworkError(String message) {
        Logger.logInfo(TAG, "showNetworkError " + message);
        startActivity(new Intent(this, tttd_NetLostActivity.class));
    }

    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.logWarning(TAG, "openUrl failed " + url);
        }
    }

    /**
     * The store app's page for this package, or its web page when no store app is installed.
     */
    public void openReviewPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl("https://play.google.com/store/apps/details?id=" + getPackageName());
        }
    }

    public void openPermissionSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }
}
