/*
 * One MediaPlayer is made with the view, gets its output Surface when the TextureView's texture is
 * available and is released on detach, after which the view cannot play again. Callers set a
 * source, prepare, then start, as MediaPlayer's states require. The crop is recomputed when the
 * video size, view size or scale type changes, once all are known.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one MediaPlayer on a TextureView, cropped to fill the view with CENTER_CROP.
 */
public class tttd_ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private ScalableType scalableType;

    public tttd_ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        // The video size is known only after preparing, so this listener usually applies the crop.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> scaleVideo(width, height));
    }

    /**
     * A raw resource the player cannot take is reported as an IOException.
     */
    public void setRawData(int id) throws IOException {
        try {
            // Builds an android.resource URI from the numeric id, and the IllegalArgumentException
            // is wrapped so callers catch one exception type.
            mediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + id));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException {
        // The listener is set first so it is in place when preparation finishes.
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepare();
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepareAsync();
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void setScalableType(ScalableType scalableType) {
        this.scalableType = scalableType;
        // Before preparing, both sizes are 0 and nothing happens; the size listener applies the
        // crop later.
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    public void start() {
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * The TextureView stretches the video to the view; this scales it back to its own aspect,
     * large enough to cover the view, around the view's centre.
     */
    private void scaleVideo(int videoWidth, int videoHeight) {
        if (scalableType != ScalableType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The larger ratio makes the video cover both dimensions: for a 1080x1920 view and a
        // 1280x720 video it is max(0.84, 2.67) = 2.67.
        float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        // The picture is already stretched to the view, so each factor is scaled video size over
        // view size: 1280 * 2.67 / 1080 = 3.16 across and 720 * 2.67 / 1920 = 1.0 down, cutting
        // off the sides.
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player goes with its screen, so a looping video does not play on after it.
        mediaPlayer.release();
    }
}
