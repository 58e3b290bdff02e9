/*
 * Runs a two-plan subscription screen over a looping video. selectedPlan is the state shared by
 * the plan buttons, the continue button and the purchase callback: selectPlan repaints both plan
 * frames and logs a show event, continue logs and starts a purchase of the product matching the
 * plan, and a success logs the matching event. The targetToMain extra, set by startWithMainTarget,
 * decides whether closing or buying opens the main screen before finishing; results are posted to
 * the UI thread first.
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
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.analytics.Analytics;
import com.jaldanex.faceanimator.cache.ImageLoader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;

public class tttd_SubscribeNewActivity extends tttd_ListenerActivity implements View.OnClickListener {

    private ImageView closeButton;
    private VideoView videoView;
    private RelativeLayout continueLayout;
    private TextView privacyLink;
    private TextView termsLink;
    private ImageView continueArrow;
    FrameLayout monthPlanFrame;
    FrameLayout yearPlanFrame;
    ImageView monthIcon;
    ImageView yearIcon;
    TextView yearDiscountLabel;
    // 0 = monthly plan, 1 = yearly plan
    private int selectedPlan = 1;
    private boolean fromMainTarget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_subscribe_new);
        initViews();

        // Read after initViews; a launch through start() has no extra and falls back to false.
        fromMainTarget = getIntent().getBooleanExtra("targetToMain", false);

        setupVideo();

    }

    private void initViews() {
        closeButton = findViewById(R.id.pktu_subscribe_close);
        videoView = findViewById(R.id.subscribe_videoview);
        privacyLink = findViewById(R.id.pktu_privacy);
        termsLink = findViewById(R.id.pktu_terms);
        continueArrow = findViewById(R.id.pktu_continue_arrow);
        continueLayout = findViewById(R.id.pktu_continue);
        monthPlanFrame = findViewById(R.id.pktu_subscribe_month);
        yearPlanFrame = findViewById(R.id.pktu_subscribe_year);
        monthIcon = findViewById(R.id.pktu_subscribe_month_icon);
        yearIcon = findViewById(R.id.pktu_subscribe_year_icon);
        yearDiscountLabel = findViewById(R.id.pktu_subscribe_year_discount);


        continueLayout.setOnClickListener(this);
        privacyLink.setOnClickListener(this);
        termsLink.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        monthPlanFrame.setOnClickListener(this);
        yearPlanFrame.setOnClickListener(this);

        // The video frame keeps a 1076:960 ratio to the screen width, capped at the screen height
        int videoTargetHeight = ScreenUtils.getScreenWidth() * 1076 / 960;
        // Example: a 720 x 1280 screen gives 720 * 1076 / 960 = 774720 / 960 = 807, below 1280 and
        // kept; on a 720 x 720 screen it would be capped at 720.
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
        Intent starter = new Intent(context, tttd_SubscribeNewActivity.class);
        context.startActivity(starter);
    }

    /**
     * Sets targetToMain so that closing and a successful purchase both open the main screen before
     * this one finishes.
     */
    public static void startWithMainTarget(Context context) {
        Intent starter = new Intent(context, tttd_SubscribeNewActivity.class);
        starter.putExtra("targetToMain", true);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pktu_subscribe_close) {
            // Without the extra the screen only finishes, returning to the activity below it.
            if (fromMainTarget) {
                tttd_MainActivity.start(this);
            }
            finish();
        } else if (v.getId() == R.id.pktu_continue) {
            // Event name and product id are chosen from selectedPlan at tap time: 0 takes the
            // first of each pair, any other value the second.
            Analytics.logEvent(selectedPlan == 0 ? "m_0d_1799_continue" : "y_0d_5999_continue");
            startTask(selectedPlan == 0 ? "faceanimator.subscription.0d.monthly.20210409" : "faceanimator.subscription.0d.yearly.20210409", (success, purchaseResult) -> postPurchaseResult(success, purchaseResult));
        } else if (v.getId() == R.id.pktu_privacy) {
            String url = "https://docs.google.com/document/d/PRIVACY_POLICY_DOC_ID/edit?usp=sharing";
            openUrl(url);
        } else if (v.getId() == R.id.pktu_terms) {
            String url = "https://docs.google.com/document/d/TERMS_OF_USE_DOC_ID/edit?usp=sharing";
            openUrl(url);
        } else if (v.getId() == R.id.pktu_subscribe_month) {
            selectPlan(0);
        } else if (v.getId() == R.id.pktu_subscribe_year) {
            selectPlan(1);
        }
    }

    /**
     * Every highlight is recomputed from planType, so re-tapping the selected plan repaints the
     * same state but still logs a show event; the discount label lights up only with plan 1.
     */
    private void selectPlan(int planType) {
        selectedPlan = planType;
        monthPlanFrame.setBackgroundResource(selectedPlan == 0 ? R.drawable.shape_subscribe_item_bg_yellow : R.drawable.shape_subscribe_item_bg_grey);
        yearPlanFrame.setBackgroundResource(selectedPlan == 1 ? R.drawable.shape_subscribe_item_bg_yellow : R.drawable.shape_subscribe_item_bg_grey);
        monthIcon.setImageResource(selectedPlan == 0 ? R.drawable.tttd_icon_subscribe_selected : R.drawable.tttd_icon_subscribe_normal);
        yearIcon.setImageResource(selectedPlan == 1 ? R.drawable.tttd_icon_subscribe_selected : R.drawable.tttd_icon_subscribe_normal);
        yearDiscountLabel.setBackgroundResource(selectedPlan == 1 ? R.drawable.shape_subscribe_discount_bg_yellow : R.drawable.shape_subscribe_discount_bg_grey);

        Analytics.logEvent(selectedPlan == 0 ? "m_0d_1799_show" : "y_0d_5999_show");
    }

    private void postPurchaseResult(boolean success, String purchaseResult) {
        runOnUiThread(() -> onPurchaseResult(success, purchaseResult));
    }

    private void onPurchaseResult(boolean success, String purchaseResult) {
        if (success) {
            // The plan is read as it stands when the result arrives, not as it stood at the tap.
            Analytics.logEvent(selectedPlan == 0 ? "m_0d_1799_success" : "y_0d_5999_success");
            Analytics.logEvent("total_sub_success");
            ToastUtils.showToastOnMainThread("Purchase success");
            if (fromMainTarget) {
                tttd_MainActivity.start(this);
            }
            finish();
        } else {
            // On failure the screen stays open with the plan choice kept.
            ToastUtils.showToastOnMainThread("Purchase failed " + purchaseResult);
        }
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
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
