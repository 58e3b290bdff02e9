/*
 * Plays the bundled launch video once, center-cropped, with the screen kept on, and then moves to
 * the next screen. Completion, a player error, or an IOException during setup each go through
 * skipToNext. skipToNext posts openNextScreen to the UI thread, which chooses the next activity
 * from AppState flags and a stored preference, then finishes this one.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview.ScalableType;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview.tttd_ScalableVideoView;

import java.io.IOException;

public class tttd_LauncherActivity extends BaseActivity {

  private tttd_ScalableVideoView videoView;

  private void onVideoCompletion(MediaPlayer mediaPlayer) {
    skipToNext();
  }

  private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
    skipToNext();
    // For MediaPlayer, an error listener that returns false also fires the completion listener;
    // returning true keeps openNextScreen from running a second time.
    return true;
  }

  private void onVideoPrepared(MediaPlayer mediaPlayer) {
    videoView.start();
  }

  private void openNextScreen() {
    // With the feature flag on, the main screen opens. Otherwise, while GUID_DISPLAYED is unset
    // (getBoolean defaults to false), the prompt-review flag chooses the channel or the plain
    // subscribe screen; once the flag is set, the new subscribe screen opens with the main screen
    // as its target.
    if (AppState.getInstance().getFeatureEnabled()) {
      tttd_MainActivity.start(this);
    } else {
      if (!PrefsUtils.getBoolean("GUID_DISPLAYED")) {
        if (AppState.getInstance().getPromptReview()) {
          tttd_SubscribeChannelActivity.start(this);
        } else {
          tttd_SubscribeActivity.start(this);
        }
      } else {
        tttd_SubscribeNewActivity.startWithMainTarget(this);
      }
    }

    // Finishing removes the launcher, so Back from the next screen does not return to it.
    finish();
  }

  private void setupVideo() {
    try {
      videoView.setRawData(R.raw.launch);
      videoView.setVolume(1.0f, 1.0f);
      // Without looping, completion fires after a single play and leads to the next screen.
      videoView.setLooping(false);
      videoView.setScalableType(ScalableType.CENTER_CROP);

      videoView.setOnCompletionListener(mediaPlayer -> onVideoCompletion(mediaPlayer));
      videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra));
      videoView.prepare(mediaPlayer -> onVideoPrepared(mediaPlayer));
    } catch (IOException e) {
      skipToNext();
    }
  }

  private void skipToNext() {
    // Posting to the UI thread makes the activity start and finish there, whichever thread a
    // callback runs on.
    runOnUiThread(() -> openNextScreen());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before the layout is built and cleared in onDestroy, so the screen stays on only while
    // the launcher lives.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tttd_activity_launcher);
    videoView = findViewById(R.id.launch_videoview);
    setupVideo();
  }

  @Override
  protected void onDestroy() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }
}
