/*
 * Runs a full-screen subscription offer over a looping video. A transparent tap area half the
 * screen wide and tall starts a purchase of one fixed product through the inherited startTask; the
 * result is posted to the UI thread and handled by onPurchaseResult, which on success logs events,
 * opens the main screen and finishes. The close button is revealed with an overshoot animation
 * 5000 ms after onCreate and leads to the main screen, and onResume and onPause start and pause
 * the video with the activity.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.analytics.Analytics;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview.ScalableType;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview.tttd_ScalableVideoView;
import com.jaldanex.faceanimator.util.AnimationFactory;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;

import java.io.IOException;

public class tttd_SubscribeChannelActivity extends tttd_ListenerActivity implements View.OnClickListener {

    private ImageView closeButton;
    private tttd_ScalableVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_subscribe_channel);
        initViews();
        setupVideo();

        // The close button appears after a delay
        new Handler().postDelayed(() -> showCloseButton(), 5000L);

        PrefsUtils.putBoolean("GUID_DISPLAYED", true);

        Analytics.logEvent("y_3d_5999_s0_show");
    }

    /**
     * Runs from the delayed post; if the activity is already finishing, for instance after a
     * successful purchase, the button is left as it is.
     */
    private void showCloseButton() {
        if (!isFinishing()) {
            closeButton.startAnimation(AnimationFactory.createOvershootAnimation());
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        closeButton = findViewById(R.id.pktu_subscribe_close);
        videoView = findViewById(R.id.videoview);
        View transparentArea = findViewById(R.id.transparent_area);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) transparentArea.getLayoutParams();
        // Half of each screen dimension, e.g. 540 x 960 on a 1080 x 1920 screen; the cast requires
        // a FrameLayout parent.
        layoutParams.width = ScreenUtils.getScreenWidth() / 2;
        layoutParams.height = ScreenUtils.getScreenHeight() / 2;
        transparentArea.setLayoutParams(layoutParams);

        videoView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        transparentArea.setOnClickListener(this);
    }

    private void setupVideo() {
        try {
            // Unlike the plain VideoView screens, the player loops by itself and playback starts
            // from the prepareAsync callback; an IOException ends setup with the video unstarted.
            videoView.setRawData(R.raw.video2);
            float s = 1.0f;
            // 1.0 on both channels is full volume.
            videoView.setVolume(s, s);
            videoView.setLooping(true);
            videoView.setScalableType(ScalableType.CENTER_CROP);
            videoView.prepareAsync(mp -> startVideoPlayback(mp));
        } catch (IOException ignored) {
        }
    }

    private void startVideoPlayback(MediaPlayer mp) {
        videoView.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed on this screen
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, tttd_SubscribeChannelActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Any exception from the player is printed and dropped so onPause still completes.
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pktu_subscribe_close) {

            tttd_MainActivity.start(this);
            finish();
        } else if (id == R.id.transparent_area) {
            Analytics.logEvent("y_3d_5999_s0_continue");
            // The outcome is routed through postPurchaseResult so that its handling runs on the UI
            // thread.
            startTask("faceanimator.subscription.3d.yearly.20210325", (success, purchaseResult) -> postPurchaseResult(success, purchaseResult));
        }
    }

    private void postPurchaseResult(boolean success, String purchaseResult) {
        runOnUiThread(() -> onPurchaseResult(success, purchaseResult));
    }

    private void onPurchaseResult(boolean success, String purchaseResult) {
        // A failure only shows a toast with the result string and leaves the screen open, so the
        // tap area can start another attempt.
        if (success) {
            Analytics.logEvent("y_3d_5999_s0_success");
            Analytics.logEvent("total_sub_success");
            ToastUtils.showToastOnMainThread("Purchase success");
            tttd_MainActivity.start(this);
            finish();
        } else {
            ToastUtils.showToastOnMainThread("Purchase failed " + purchaseResult);
        }
    }

}
