/*
 * Settings screen whose rows close it, share an app invite, open the store listing, start a
 * feedback email, open the terms and privacy pages, or restore purchases through Billing. onClick
 * picks each action by view id, and the version label joins the app name with a fixed version
 * suffix.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.billing.Billing;
import com.jaldanex.faceanimator.util.ToastUtils;

import com.elvishew.xlog.XLog;

public class tttd_SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * ACTION_SENDTO with a mailto address is matched only by email apps. Subject and body start
     * empty, and any exception, including no email app being installed, is swallowed, so the tap
     * then does nothing.
     */
    private void sendFeedbackEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@app.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Hey! I found the Face Animator for Android! It's really cool! You can't put down your phone！Come on, download, and enjoy with me! https://app.example/download");
        // The chooser makes the user pick the target app each time rather than reusing a default.
        startActivity(Intent.createChooser(intent, "share"));
    }

    private void initViews() {
        findViewById(R.id.pktu_close).setOnClickListener(this);
        findViewById(R.id.pktu_share).setOnClickListener(this);
        findViewById(R.id.pktu_rate).setOnClickListener(this);
        findViewById(R.id.pktu_feedback).setOnClickListener(this);
        findViewById(R.id.pktu_terms).setOnClickListener(this);
        findViewById(R.id.pktu_privacy).setOnClickListener(this);
        findViewById(R.id.pktu_restore).setOnClickListener(this);
        TextView version = findViewById(R.id.pktu_version);
        version.setText(getString(R.string.app_name) + " V1.0.0");
    }

    /**
     * Only success or failure reaches the user as a toast; flag and message are ignored.
     */
    private void onRestoreResult(boolean success, boolean flag, String message) {
        runOnUiThread(() -> ToastUtils.showToastOnMainThread(success ? "Restore success" : "Restore failed"));
    }

    private void rateApp() {
        // Tries the store app's market scheme first. If no app handles it, it falls back to the
        // store web page, and it only logs the stack trace if that also fails.
        XLog.d("reviewInPlayStore");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, tttd_SettingsActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pktu_close:
                finish();
                break;
            case R.id.pktu_share:
                shareApp();
                break;
            case R.id.pktu_rate:
                rateApp();
                break;
            case R.id.pktu_feedback:
                sendFeedbackEmail();
                break;
            case R.id.pktu_privacy:
                openUrl("https://app.example/privacy");
                break;
            case R.id.pktu_terms:
                openUrl("https://app.example/terms");
                break;
            case R.id.pktu_restore:
                // The restore outcome is reported through onRestoreResult.
                Billing.getInstance().restore((success, flag, message) -> onRestoreResult(success, flag, message));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_settings);
        initViews();
    }
}
