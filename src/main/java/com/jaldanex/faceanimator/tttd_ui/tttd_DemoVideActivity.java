/*
 * Plays one video, given as a URL in the "videoUrl" extra, inside a frame whose height is set to
 * the screen width. When BundleDownloader reports the file as cached, the local copy in the video
 * directory plays at once. Otherwise a loading image shows while a BackgroundExecutor worker
 * downloads the file. The UI thread then hides the loading image and either plays the file or
 * shows a failure message. Playback restarts on completion, and onPause and onResume drive the
 * player captured when it was prepared; the share button opens a text share chooser.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.cache.ImageLoader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.jaldanex.faceanimator.util.FileUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;
import app.digest.storage.StorageDirs;

import java.io.File;

public class tttd_DemoVideActivity extends BaseActivity {

  private FrameLayout frameLayout;
  private VideoView videoView;
  private MediaController mediaController;
  /**
   * Only onVideoPrepared sets this, so it stays null until the first prepare and onPause/onResume
   * skip it until then.
   */
  private MediaPlayer mediaPlayer;
  private ImageView loadingImage;

  private String videoUrl;
  /**
   * Set on a cache hit and again after a successful download, both times as the video directory
   * plus the last URL path segment.
   */
  File videoFile;

  private void onVideoPrepared(MediaPlayer player) {
    Logger.logInfo(BaseActivity.TAG, "onPrepared");
    // Kept so onPause and onResume can pause and restart this same player.
    mediaPlayer = player;
    player.start();
  }

  /**
   * Reloads the same path and starts again, so the video loops. Setting the path releases the
   * player that completed, so the view starts its new one.
   */
  private void onVideoCompletion(String url, MediaPlayer player) {
    videoView.setVideoPath(url);
    videoView.start();
  }

  private void shareVideo() {
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      String url = "https://share-link.example/app";
      String shareText = "Hey! I found the Face Animator for Android! It's really cool! You can't put down your phone！Come on, download, and enjoy with me! " + url;
      intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
      intent.setType("text/plain");
      // The chooser asks for a target app each time; any exception here, such as no app handling
      // the intent, ends in a toast instead of a crash.
      startActivity(Intent.createChooser(intent, "share"));
    } catch (Exception e) {
      e.printStackTrace();
      Logger.logInfo(BaseActivity.TAG, "share exception " + e.toString());
      ToastUtils.showToastOnMainThread("Share failed");
    }
  }

  private void showLoading() {
    // Called from initViews on the UI thread, where runOnUiThread runs the action at once.
    runOnUiThread(() -> showLoadingView());
  }

  public static void start(Context context, String url) {
    // The URL travels as the "videoUrl" extra, which onCreate reads back.
    context.startActivity(new Intent(context, tttd_DemoVideActivity.class)
        .putExtra("videoUrl", url));
  }

  private void playVideo(String url) {
    mediaController = new MediaController(this);
    // A controller is attached to the view but kept hidden, so no playback controls appear.
    mediaController.setVisibility(View.GONE);
    // A null or empty path plays nothing and sets no listeners.
    if (!TextUtils.isEmpty(url)) {
      videoView.setVideoPath(url);
      videoView.setMediaController(mediaController);
      videoView.seekTo(0);
      videoView.requestFocus();

      videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
      // The listener captures this path, so each completion reloads the same file or URL.
      videoView.setOnCompletionListener(mediaPlayer -> onVideoCompletion(url, mediaPlayer));

      videoView.start();
    }
  }

  public void hideLoading() {
    // Called from the download worker thread, so the view change is posted to the UI thread.
    runOnUiThread(() -> hideLoadingView());
  }

  private void initViews() {
    videoView = findViewById(R.id.videoview);
    frameLayout = findViewById(R.id.frame);
    loadingImage = findViewById(R.id.loading);

    // The cast needs the frame's parent to be a LinearLayout, otherwise it throws
    // ClassCastException; on a 1080 px wide screen the frame becomes 1080 px tall.
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
    lp.height = ScreenUtils.getScreenWidth();
    frameLayout.setLayoutParams(lp);

    findViewById(R.id.pktu_demo_back).setOnClickListener(v -> onBackClick(v));
    findViewById(R.id.pktu_edit_share).setOnClickListener(v -> onShareClick(v));

    if (BundleDownloader.getInstance().isVideoCachedByName(videoUrl)) {
      videoFile = new File(StorageDirs.getVideoDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(videoUrl));

      // initViews runs inside onCreate on the UI thread, so local playback starts there, before
      // the first onResume.
      runOnUiThread(() -> playLocalVideo());
    } else {
      Logger.logInfo(BaseActivity.TAG, "Start download video");
      showLoading();
      // The download blocks, so it runs on a pool thread rather than the UI thread.
      BackgroundExecutor.getInstance().execute(() -> downloadVideo());
    }
  }

  private void hideLoadingView() {
    loadingImage.setVisibility(View.GONE);
    loadingImage.clearAnimation();
  }

  private void onBackClick(View v) {
    finish();
  }

  private void onShareClick(View view) {
    shareVideo();
  }

  private void playLocalVideo() {
    playVideo(videoFile.getAbsolutePath());
  }

  private void onDownloadFinished(boolean success) {
    // On failure the network state picks the message; the loading image is already hidden and
    // nothing plays.
    if (!success) {
      if (!ScreenUtils.isNetworkConnected(this)) {
        showMessage("Network Disconnected.");
      } else {
        ToastUtils.showToastOnMainThread("Load resource failed");
      }
    } else {
      // Same file path as the cache branch, so both branches play the file the downloader stored.
      videoFile = new File(StorageDirs.getVideoDir(AppState.getInstance().getContext()), FileUtils.getFileNameFromUrl(videoUrl));
      playVideo(videoFile.getAbsolutePath());
    }
  }

  private void downloadVideo() {
    boolean success = BundleDownloader.getInstance().downloadVideo(videoUrl);
    Logger.logInfo(BaseActivity.TAG, "hide loading");
    // Both this call and the result handler are posted to the UI thread in this order, so the
    // loading image is gone before playback or a message appears.
    hideLoading();
    runOnUiThread(() -> onDownloadFinished(success));
  }

  private void showLoadingView() {
    ImageLoader.loadResourceImage(this, R.drawable.tttd_loading, loadingImage);
    loadingImage.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tttd_activity_demo);
    // Null when the activity is started without the extra.
    videoUrl = getIntent().getStringExtra("videoUrl");
    initViews();
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // The try block covers player-state exceptions that isPlaying or pause can throw on a player
      // the view has already released.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
        mediaPlayer.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
