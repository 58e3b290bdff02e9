/*
 * Previews a video in a looping, square-framed VideoView and exports it on save or share. The
 * sound and watermark toggles change the preview and two flags. processVideo reads those flags to
 * pick an output path, a watermark bitmap and muting. It then re-encodes with Mp4Composer to a
 * screen-width square while a progress dialog shows. When encoding completes, the file goes to the
 * media scanner and is either announced with a toast or offered through a share chooser. Back
 * releases the player, deletes the source video and closes the screen.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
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
import com.jaldanex.faceanimator.cache.CornerBitmapDrawable;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.tttd_ui.dialog.ProcessingDialog;
import com.jaldanex.faceanimator.util.BitmapScaler;
import com.jaldanex.faceanimator.util.FileUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;
import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;

public class tttd_VideoEditAcivity extends BaseActivity implements View.OnClickListener {

    private VideoView videoView;
    private FrameLayout surfaceFrame;
    private String videoPath;
    private String namePrefix;
    /**
     * The player handed over by the VideoView once prepared; null until then, which is why
     * toggleSound, onPause and onResume check it.
     */
    private MediaPlayer mediaPlayer;
    private boolean soundEnabled = true; // 是否需要音频
    /**
     * Export flag: true stamps the visible watermark, false the transparent one; it can only
     * change when the feature check in toggleWatermark passes.
     */
    private boolean watermarkEnabled = true;
    MediaController mediaController;
    private ImageView watermarkView;
    /**
     * Scaled watermark bitmaps cached by getWatermark and getTransparentWatermark, rebuilt if
     * found recycled.
     */
    private Bitmap watermarkBitmap;
    private Bitmap transparentWatermarkBitmap;

    /**
     * Launches the editor with the video path and the prefix later passed to
     * FileUtils.buildVideoPath to name the exported file.
     */
    public static void start(Context context, String videoPath, String namePrefix) {
        context.startActivity(new Intent(context, tttd_VideoEditAcivity.class).putExtra("path", videoPath).putExtra("namePrefix", namePrefix));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_video_edit);
        videoPath = getIntent().getStringExtra("path");
        namePrefix = getIntent().getStringExtra("namePrefix");
        Logger.logInfo(TAG, "path" + " " + videoPath);
        initViews();
    }


    private void initViews() {
        findViewById(R.id.pktu_back).setOnClickListener(this);
        findViewById(R.id.pktu_edit_save).setOnClickListener(this);
        findViewById(R.id.pktu_edit_share).setOnClickListener(this);
        findViewById(R.id.pktu_sound_toggle).setOnClickListener(this);
        findViewById(R.id.pktu_watermark_toggle).setOnClickListener(this);
        videoView = findViewById(R.id.video_view);

        surfaceFrame = findViewById(R.id.pktu_surface_frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) surfaceFrame.getLayoutParams();
        // 屏幕宽度减去 32dp
        int frameHeight = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(32);

        // The frame's height takes that width-based value: for example, if the screen is 1080 px
        // wide and dpToPx(32) gives 96, the preview is 984 px tall.
        params.height = frameHeight;
        surfaceFrame.setLayoutParams(params);
        watermarkView = findViewById(R.id.watermark);
        mediaController = new MediaController(this);
        // The controller is attached but hidden, so no playback controls appear over the preview.
        mediaController.setVisibility(View.GONE);
        // With no path nothing plays and mediaPlayer stays null, so the sound toggle has no
        // effect.
        if (!TextUtils.isEmpty(videoPath)) {
            videoView.setVideoPath(videoPath);
            videoView.setMediaController(mediaController);
            videoView.seekTo(0);
            videoView.requestFocus();
            videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
            videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));
            videoView.start();
        }

    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        Logger.logInfo(TAG, "onPrepared");
        this.mediaPlayer = mediaPlayer;
        // Applied on every prepare, including those after each loop restart, so a mute chosen
        // earlier carries over to the next pass.
        mediaPlayer.setVolume(soundEnabled ? 1f : 0f, soundEnabled ? 1f : 0f);
        this.mediaPlayer.start();
    }

    /**
     * Reloads the same path and starts again, so the preview loops. Setting the path releases the
     * player that completed, so the view starts its new one.
     */
    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MediaPlayer calls can throw IllegalStateException when the player is in the wrong state,
        // so failures are only printed.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts only a player that was prepared and is not already playing.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void toggleSound() {
        Logger.logInfo(TAG, "toggleSoundStatus " + (mediaPlayer == null));
        // Before the video is prepared there is no player to adjust, so the flag and icon stay
        // unchanged as well.
        if (mediaPlayer == null) {
            return;
        }
        soundEnabled = !soundEnabled;
        ((ImageView) findViewById(R.id.pktu_sound_toggle)).setImageResource(soundEnabled ? R.drawable.tttd_icon_sound : R.drawable.tttd_icon_sound_mute);
        // Muting here affects only the preview; the exported file is muted separately through
        // encoder.mute in processVideo.
        mediaPlayer.setVolume(soundEnabled ? 1f : 0f, soundEnabled ? 1f : 0f);
    }

    private void toggleWatermark() {
        // Without the feature, the user is sent to the subscribe screen and the watermark stays
        // on.
        if (!AppState.getInstance().getFeatureEnabled()) {
            tttd_SubscribeNewActivity.start(this);
            return;
        }
        watermarkEnabled = !watermarkEnabled;
        ((ImageView) findViewById(R.id.pktu_watermark_toggle)).setImageResource(watermarkEnabled ? R.drawable.tttd_icon_watermark : R.drawable.tttd_icon_watermark_removed);
        // Hiding the overlay changes only the preview; processVideo reads watermarkEnabled to
        // choose the bitmap drawn into the export.
        watermarkView.setVisibility(watermarkEnabled ? View.VISIBLE : View.GONE);
    }

    private void scanMediaFile(File file) {
        // Asks the media scanner to index the exported file so gallery apps can find it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }



    /**
     * 保存且分享
     */
    private void shareOrNotify(File file, boolean isShare) {
        scanMediaFile(file);
        if (!isShare) {
            ToastUtils.showToastOnMainThread("Video saved at " + file.getAbsolutePath());
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider7.getUriForFile(this, file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "Hey! I found the Face Animator for Android! It's really cool! You can't put down your phone\uFF01Come on, download, and enjoy with me! https://share-link.example/download");
                intent.setType("video/mp4");
                startActivity(Intent.createChooser(intent, "share"));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(TAG, "share exception " + e.toString());
                ToastUtils.showToastOnMainThread("Share failed");
                return;
            }
        }
    }

    private void onVideoFileReady(String path, boolean isShare) {
        final File file = new File(path);
        // Called from the encoder's listener, so the toast or chooser is posted to the UI thread.
        runOnUiThread(() -> shareOrNotify(file, isShare));
    }

    private void processVideo(boolean isShare) {
        // The output path depends on the source, the prefix and both flags, so each sound and
        // watermark combination gets its own file, and an earlier export with the same settings is
        // deleted first.
        final String outputPath = FileUtils.buildVideoPath(videoPath, namePrefix, soundEnabled, watermarkEnabled);
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
        Logger.logInfo(TAG, "rsPath:" + outputPath);
        final ProcessingDialog dialog = new ProcessingDialog();
        // An export without a watermark still goes through the same overlay filter, using the
        // transparent resource instead.
        Bitmap logo = watermarkEnabled ? getWatermark() : getTransparentWatermark();
        Logger.logInfo(TAG, "logo width:" + logo.getWidth() + " height: " + logo.getHeight());
        Mp4Composer encoder = new Mp4Composer(videoPath, outputPath);
        encoder.fillMode(FillMode.PRESERVE_ASPECT_FIT);
        // Output is a square whose side is the screen width; PRESERVE_ASPECT_FIT fits the whole
        // source frame inside it.
        encoder.size(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth());
        // The logo is drawn at the top-left corner, offset 5dp on each axis.
        encoder.filter(new CornerBitmapDrawable(logo, CornerBitmapDrawable.Corner.LEFT_TOP, ScreenUtils.dpToPx(5), ScreenUtils.dpToPx(5)));
        encoder.mute(!soundEnabled);
        // Every terminal callback dismisses the dialog, but only onCompleted goes on to scan and
        // then save or share; cancel and failure show the user no message.
        encoder.listener(new Mp4Composer.Listener() {
            @Override
            public void onCompleted() {
                Logger.logInfo(TAG, "onCompleted()");
                runOnUiThread(() -> dialog.dismiss());
                onVideoFileReady(outputPath, isShare);
            }

            @Override
            public void onCanceled() {
                Logger.logInfo(TAG, "onCanceled");
                runOnUiThread(() -> dialog.dismiss());
            }

            @Override
            public void onFailed(Exception exception) {
                Logger.logInfo(TAG, "onFailed() exception: " + exception.toString());
                runOnUiThread(() -> dialog.dismiss());
            }

            @Override
            public void onProgress(double progress) {
                runOnUiThread(() -> {
                    // Progress is scaled by 100 and truncated to a whole percentage: 0.375 becomes
                    // 37.
                    int progressInt = (int) (progress * 100);
                    dialog.setProgress(progressInt);
                });
            }

            @Override
            public void onCurrentWrittenVideoTime(long timeUs) {

            }
        });
        encoder.start();
        dialog.show(this);
    }

    private void saveVideo() {
        processVideo(false);
    }

    private void shareVideo() {
        processVideo(true);
    }

    private Bitmap getWatermark() {
        // Reuses the cached bitmap unless it was never built or has been recycled.
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            return watermarkBitmap;
        }
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tttd_img_watermark);
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        Logger.logInfo(TAG, "WIDTH" + " " + width + " " + height);
        // The decoded resource is scaled to 320 by 82, and the decoded original is recycled once
        // the cached copy exists.
        watermarkBitmap = BitmapScaler.scale(originBitmap, 320, 82);
        originBitmap.recycle(); // remove bitmap from memory
        return watermarkBitmap;
    }

    private Bitmap getTransparentWatermark() {
        if (transparentWatermarkBitmap != null && !transparentWatermarkBitmap.isRecycled()) {
            return transparentWatermarkBitmap;
        }
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tttd_img_watermark_transparent);
        // Same decode, scale and recycle steps as getWatermark, applied to the transparent
        // resource.
        transparentWatermarkBitmap = BitmapScaler.scale(originBitmap, 320, 82);
        originBitmap.recycle(); // remove bitmap from memory
        return transparentWatermarkBitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pktu_back:
                try {
                    // Back clears the view's source, stops and releases the player, deletes the
                    // source file at videoPath and then finishes; errors are only printed, so
                    // finish still runs.
                    videoView.setVideoURI(null);
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        // The player is the view's: released through the view, which then forgets
                        // it and does not reset it again when its surface goes.
                        videoView.stopPlayback();
                        mediaPlayer = null;
                    }
                    File file = new File(videoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                // falls through to the sound toggle
            case R.id.pktu_sound_toggle:
                toggleSound();
                break;
            case R.id.pktu_edit_save:
                saveVideo();
                break;
            case R.id.pktu_edit_share:
                shareVideo();
                break;
            case R.id.pktu_watermark_toggle:
                toggleWatermark();
                break;
        }
    }
}
