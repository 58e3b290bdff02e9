/*
 * Runs a single-offer subscription screen over a looping background video. onCreate sizes the
 * video frame from the screen width, stores a preference flag, starts the video and logs a show
 * event, while onResume and onPause keep playback in step with the activity. Continue starts a
 * purchase of one fixed product through the inherited startTask, and its result reaches the UI
 * thread as a PurchaseResultTask; close opens the main screen and finishes.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.analytics.Analytics;
import com.jaldanex.faceanimator.cache.ImageLoader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;

public class tttd_SubscribeActivity extends tttd_ListenerActivity implements View.OnClickListener {

    private ImageView closeButton;
    private VideoView videoView;
    private RelativeLayout continueLayout;
    private TextView privacyLink;
    private TextView termsLink;
    private ImageView continueArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_subscribe);
        initViews();

        // Stores true under this key on every creation, before the video is set up.
        PrefsUtils.putBoolean("GUID_DISPLAYED", true);

        setupVideo();

        Analytics.logEvent("y_3d_5999_s1_show");

    }

    private void initViews() {
        closeButton = findViewById(R.id.pktu_subscribe_close);
        videoView = findViewById(R.id.subscribe_videoview);
        privacyLink = findViewById(R.id.pktu_privacy);
        termsLink = findViewById(R.id.pktu_terms);
        continueArrow = findViewById(R.id.pktu_continue_arrow);
        continueLayout = findViewById(R.id.pktu_continue);
        continueLayout.setOnClickListener(this);
        privacyLink.setOnClickListener(this);
        termsLink.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The video frame keeps a 1076:960 ratio to the screen width, capped at the screen height
        int videoTargetHeight = ScreenUtils.getScreenWidth() * 1076 / 960;
        // Example: a 1080 x 1920 screen gives 1080 * 1076 / 960 = 1162080 / 960 = 1210 after
        // integer division, below 1920 and kept; multiplying first keeps the fraction from being
        // lost before the division.
        if (videoTargetHeight > ScreenUtils.getScreenHeight()) {
            videoTargetHeight = ScreenUtils.getScreenHeight();
        }

        Logger.logInfo(TAG, "videoTargetHeight " + videoTargetHeight);

        FrameLayout videoFrame = findViewById(R.id.subscribe_video_frame);
        // The cast requires the frame's parent in the layout to be a RelativeLayout; any other
        // parent throws ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoFrame.getLayoutParams();
        layoutParams.height = videoTargetHeight;
        videoFrame.setLayoutParams(layoutParams);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadResourceImage(this, R.drawable.tttd_subscribe_anim_arrow, continueArrow);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fires on every focus gain, not just the first, so the divider heights are set again each
        // time with the same values.
        if (hasFocus) {
            adjustDividerHeights();
        }
    }

    private void adjustDividerHeights() {
        float screenRatio = ScreenUtils.getScreenAspectRatio();
        Logger.logInfo(TAG, "aspectRatio " + screenRatio);
        // Below a 0.5 aspect ratio both dividers are set to 30dp; otherwise they keep the heights
        // from the layout.
        if (screenRatio < 0.5F) {
            View divider1 = findViewById(R.id.divider1);
            View divider2 = findViewById(R.id.divider2);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider1.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(30);
            divider1.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) divider2.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(30);
            divider2.setLayoutParams(layoutParams);
        }
    }

    private void setupVideo() {
        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.GONE);
        // The same path string is reused by playVideo when playback ends, so both loads point at
        // one resource of this package.
        String path = "android.resource://" + getPackageName() + "/2131623937";
        videoView.setVideoURI(Uri.parse(path));
        videoView.setMediaController(mediaController);
        videoView.seekTo(0);
        videoView.requestFocus();
        // VideoView keeps this listener, so it also runs after each reload in playVideo, applying
        // crop scaling and starting playback on every loop.
        videoView.setOnPreparedListener(mp -> {
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mp.start();
        });
        videoView.setOnCompletionListener(mp -> playVideo(path, mp));
        videoView.start();
    }

    /**
     * Loops the video by reloading the URI, which prepares the player again, instead of using
     * MediaPlayer looping.
     */
    private void playVideo(String path, MediaPlayer mp) {
        videoView.setVideoURI(Uri.parse(path));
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
        Intent starter = new Intent(context, tttd_SubscribeActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pktu_subscribe_close) {
            tttd_MainActivity.start(this);
            finish();
        } else if (v.getId() == R.id.pktu_continue) {
            Analytics.logEvent("y_3d_5999_s1_continue");
            // The callback gets a success flag and a result string; the string becomes the failure
            // toast text.
            startTask("faceanimator.subscription.3d.yearly.20210325", (success, purchaseResult) -> onPurchaseResult(success, purchaseResult));
        } else if (v.getId() == R.id.pktu_privacy) {
            String url = "https://docs.google.com/document/d/PRIVACY_POLICY_DOC_ID/edit?usp=sharing";
            openUrl(url);
        } else if (v.getId() == R.id.pktu_terms) {
            String url = "https://docs.google.com/document/d/TERMS_OF_USE_DOC_ID/edit?usp=sharing";
            openUrl(url);
        }
    }

    private void onPurchaseResult(boolean success, String purchaseResult) {
        // Hands the outcome to the UI thread, where the toast, activity start and finish run; when
        // already on the UI thread, runOnUiThread runs it at once.
        runOnUiThread(new PurchaseResultTask(this, success, purchaseResult));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, while the video is not yet prepared and isPlaying is
        // false, so start is requested a second time there.
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from the player is printed and dropped so onPause still completes.
        try {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
