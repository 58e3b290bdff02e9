/*
 * Runs a camera screen that passes each camera frame through an effect pipeline on the GL thread,
 * shows the result, and while recording encodes the rendered texture into an MP4 with optional
 * background music. Camera data enters in onFrame and goes through effectPipeline. encodeFrame
 * then hands the output texture to the VideoEncoder that recordListener attached once it was
 * prepared, and recordLock guards that shared encoder reference. The record button starts and
 * stops takes, with the real start and stop queued onto the GL thread, and the volatile idle flag
 * gates clicks, encoder attachment and timer updates across the UI, GL and encoder threads. Music
 * comes from the bundle, a downloaded list or a picked local file; it is probed, repeated if
 * short, and loaded into a looping MediaPlayer that plays during the take. When every recording
 * component has reported stopped, the screen rejects a too-short clip, rebuilds the player after a
 * pause, or opens the video editor and finishes.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.audio.AudioConverter;
import com.jaldanex.faceanimator.audio.AudioFormat;
import com.jaldanex.faceanimator.audio.AudioMerger;
import com.jaldanex.faceanimator.audio.CompletionCallback;
import com.jaldanex.faceanimator.audio.FileCallback;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.model.Music;
import com.jaldanex.faceanimator.render.EffectRenderer;
import com.jaldanex.faceanimator.render.RendererCallback;
import com.jaldanex.faceanimator.tttd_ui.listitems.MusicAdapter;
import com.jaldanex.faceanimator.tttd_ui.tttd_widgets.tttd_RecordButton;
import com.jaldanex.faceanimator.util.AnimationFactory;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.jaldanex.faceanimator.util.CameraUtils;
import com.jaldanex.faceanimator.util.FileUtils;
import com.jaldanex.faceanimator.util.PathUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zyyoona7.popup.EasyPopup;
import com.zyyoona7.popup.XGravity;
import com.zyyoona7.popup.YGravity;

import app.digest.EffectPipeline;
import app.digest.effect.EffectConfig;
import app.digest.gl.utils.GlUtils;
import app.digest.media.MediaComponent;
import app.digest.media.MusicMixer;
import app.digest.media.VideoEncoder;
import app.digest.media.VideoRecorder;
import app.digest.storage.StorageDirs;
import app.digest.util.TimeConstants;
import app.digest.util.TimeUtils;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Base class for effect activities that support recording.
 * Handles camera preview, face tracking, music playback, and video recording.
 */
public class tttd_EffectBaseActivity extends BaseActivity implements View.OnClickListener, tttd_RecordButton.OnRecordListener, RendererCallback, EffectPipeline.EffectCallback, EffectPipeline.RecordControl {
    /** Whether frames go straight to the effect pipeline or through a copied buffer */
    protected volatile boolean directInput = true;

    /** Current recording video file */
    private File videoFile;

    /** Bundle configuration (effect info) */
    private EffectBundle bundle;
    /** Music configuration */
    private Music music;

    /** OpenGL renderer for camera and effects */
    protected EffectRenderer renderer;
    /** Effect pipeline for face tracking and effect rendering */
    private EffectPipeline effectPipeline;

    /** Music selection adapter in bottom sheet */
    private MusicAdapter musicAdapter;

    /** GL surface for rendering camera preview */
    private GLSurfaceView glSurfaceView;

    /** Record button, also shows the recording time */
    private tttd_RecordButton recordButton;
    /** Music state icon */
    private ImageView musicIcon;
    /** Face tracking tips text */
    private TextView tipsText;
    /** Music name display */
    private TextView musicNameText;
    /** Face tracking frame indicator */
    private ImageView faceFrame;

    /** Effect configuration passed to bundle */
    private EffectConfig effectConfig;

    /** Whether music is enabled for recording */
    private boolean musicEnabled = true;
    /** Whether the camera preview bitmap is shown */
    private boolean selfieMode = true;

    /** Lock for synchronizing video encoder access */
    private final Object recordLock = new Object();
    /** Frame buffer for copied input mode */
    protected byte[] frameCopy;

    /** Recording state - true if idle, false if recording */
    private volatile boolean idle = true;
    /** Timestamp of the first encoded frame */
    private volatile long recordStartTime = 0L;

    /** Music player for background audio during recording */
    private MediaPlayer musicPlayer;
    /** Whether music player is prepared and ready */
    private boolean musicPrepared = false;

    /** Effect type for processing */
    private int effectType = 9;
    /** Camera orientation */
    protected int cameraOrientation;
    /** Whether a face is currently being tracked */
    private boolean faceDetected = true;
    /** Size in pixels of the camera preview bitmap */
    private int frameWidth;
    /** Whether activity was paused during recording */
    private boolean pausedWhileRecording = false;

    /** Frame counter for preview updates */
    private int frameCount = 0;

    /** Video encoder for recording */
    private VideoEncoder videoEncoder;
    /** Video recorder */
    private VideoRecorder recorder;
    /** Latch for waiting for the video and audio encoders to stop */
    private CountDownLatch stopLatch;
    /** Media component listener for encoder events */
    private final MediaComponent.Listener recordListener = new MediaComponent.Listener() {
        /** Timestamp when recording started (for minimum duration check) */
        private long startTime;

        // This listener is shared by the VideoEncoder and, when music is on, by the MusicMixer
        // created in startRecording. Each of them reports onPrepared and onStopped here, so
        // startTime ends up holding the time of the latest prepare.
        @Override
        public void onPrepared(MediaComponent component) {
            // Only the video encoder needs GL work. It is attached on the GL thread so that the
            // EGL context read there is the surface's own, and the timer is reset on the UI
            // thread.
            if (component instanceof VideoEncoder) {
                Logger.logInfo(TAG, "onPrepared: tid:" + Thread.currentThread().getId());
                glSurfaceView.queueEvent(() -> attachEncoder(component));
                runOnUiThread(() -> resetTimer());
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        public synchronized void onStopped(MediaComponent component) {
            // The player is stopped and reset on each component stop. After any take it is
            // therefore no longer prepared and must go through prepareMusicPlayer again before it
            // can play.
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                }
                musicPlayer.reset();
            }
            // The latch was sized in startRecording with one count per component: 2 with music, 1
            // without. The result handling below runs only for the last stop; with music, the
            // first call just drops the count to 1.
            stopLatch.countDown();
            if (stopLatch.getCount() == 0) {
                Logger.logInfo(TAG, "onStopped: tid:" + Thread.currentThread().getId());
                runOnUiThread(() -> resetTimerOnStop());
                // Clips that end 2000 ms or less after the last prepare are rejected. For example,
                // a stop 1500 ms after prepare shows the toast and rebuilds the player instead of
                // opening the editor.
                if (System.currentTimeMillis() - startTime <= 2000L) {
                    runOnUiThread(() -> showVideoTooShort());
                    return;
                }
                startTime = 0;

                // A stop caused by onPause does not open the editor; the player is rebuilt
                // instead, so the screen can record again after resuming.
                if (pausedWhileRecording) {
                    if (musicPlayer != null) {
                        prepareMusicPlayer();
                    }
                    return;
                }

                // Otherwise the recorded file goes to the editor and this screen finishes.
                runOnUiThread(() -> openVideoEditor());
            }
        }

        /**
         * Attach video encoder to EGL context for frame encoding.
         */
        private void attachEncoder(MediaComponent component) {
            // Recording may have been stopped before the encoder finished preparing. In that case
            // the encoder is never attached, so encodeFrame keeps skipping frames.
            if (idle) {
                return;
            }
            VideoEncoder videoEncoder = (VideoEncoder) component;
            // This runs on the GL thread through queueEvent, so eglGetCurrentContext returns the
            // context the renderer draws in, and the encoder can share its textures.
            videoEncoder.setEglContext(EGL14.eglGetCurrentContext());
            // Publishing the encoder under recordLock makes encodeFrame begin feeding it from the
            // next frame.
            synchronized (recordLock) {
                tttd_EffectBaseActivity.this.videoEncoder = videoEncoder;
            }
        }

        /** Reset recording timer UI. */
        private void resetTimer() {
            recordButton.setSecond(0);
        }

        /** Reset recording timer UI after stopping. */
        private void resetTimerOnStop() {
            recordButton.setSecond(0);
        }

        /** Show "Video too short" toast when recording is stopped early. */
        private void showVideoTooShort() {
            // The stop path reset the player, so it is prepared again before the user tries
            // another take.
            if (musicPlayer != null) {
                prepareMusicPlayer();
            }
            ToastUtils.showToast(tttd_EffectBaseActivity.this, "Video too short");
        }

        /** Launch video editor with recorded video. */
        private void openVideoEditor() {
            // This uses the videoFile set in startRecording and the bundle name read in onCreate.
            // Finishing here means that going back from the editor does not return to this screen.
            tttd_VideoEditAcivity.start(tttd_EffectBaseActivity.this, videoFile.getAbsolutePath(), bundle.getName());
            tttd_EffectBaseActivity.this.finish();
        }
    };

    /**
     * Launch this activity with specified bundle.
     * @param context Activity context
     * @param bundle Bundle to display
     */
    public static void launch(Context context, EffectBundle bundle) {
        // The bundle travels as a serializable extra under the key "bundle". onCreate reads it
        // back and closes the activity if it is missing.
        context.startActivity(new Intent(context, tttd_EffectBaseActivity.class)
                .putExtra("bundle", bundle));
    }

    @Override
    public void onSurfaceDestroy() {
        Logger.logInfo(TAG, "onSurfaceDestroy");
        // A GL-thread callback from the renderer; the pipeline drops its surface-bound state here.
        effectPipeline.onSurfaceDestroyed();
    }

    @Override
    public void onSurfaceCreated() {
        Logger.logInfo(TAG, "onSurfaceCreated ");
        // Called on the GL thread once the surface exists. effectPipeline must already be built,
        // which initRenderer ensures.
        effectPipeline.onSurfaceCreated();
        effectPipeline.setMirrored(false);
    }

    @Override
    public int onFrame(byte[] cameraData, int width, int height, int textureId, float[] texMatrix, float[] vertices, long timestamp) {
        // Runs on the GL thread for each camera frame. The texture returned here is drawn by the
        // renderer and, while an encoder is attached, also written to the video.
        int outputTex = 0;
        // In direct mode the camera buffer goes to the pipeline as is. In copied mode it goes into
        // frameCopy, which is reused and reallocated only when the buffer length changes.
        if (directInput) {
            outputTex = effectPipeline.processFrame(cameraData, width, height, textureId);
        } else if (cameraData != null) {
            if (frameCopy == null || frameCopy.length != cameraData.length) {
                frameCopy = new byte[cameraData.length];
            }
            System.arraycopy(cameraData, 0, frameCopy, 0, cameraData.length);
            outputTex = effectPipeline.processCopiedFrame(frameCopy, height, textureId);
        }
        // The frame timestamp arrives in nanoseconds and is divided by
        // TimeConstants.NANOS_PER_MILLI, so the recording timer works in milliseconds.
        encodeFrame(outputTex, texMatrix, vertices, timestamp / TimeConstants.NANOS_PER_MILLI);
        return outputTex;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Logger.logInfo(TAG, "onSurfaceChanged viewWidth:" + width + " viewHeight:" + height);
    }

    @Override
    public void onTrackingStatusChanged(int status) {
        Logger.logInfo(TAG, "onTrackingStatusChanged status: " + status);
        // Tracking status can arrive off the UI thread, so the view changes in showTrackingTips
        // are posted to it.
        runOnUiThread(() -> showTrackingTips(status));
    }

    @Override
    public void onFaceOffset(double xOffset, double yOffset) {
    }

    /**
     * Encode current frame to video.
     * @param textureId OpenGL texture ID to encode
     * @param texMatrix Texture transform matrix
     * @param vertices Vertex coordinates for quad
     * @param timestampMillis Frame timestamp in milliseconds
     */
    protected void encodeFrame(int textureId, float[] texMatrix, float[] vertices, long timestampMillis) {
        // Runs on the GL thread for every frame. The lock stops attachEncoder and stopRecording
        // from swapping the encoder mid-frame. A null encoder means no take is running or the
        // encoder is not yet prepared, so the frame is only displayed.
        synchronized (recordLock) {
            if (videoEncoder == null) {
                return;
            }
            // The encoder takes the vertices before the matrix, the reverse of this method's
            // parameter order, plus the renderer's output texture.
            videoEncoder.encodeFrame(textureId, vertices, texMatrix, renderer.getOutputTexture());

            // Record start time on first frame
            if (recordStartTime == 0) {
                // startRecording resets recordStartTime to 0, so the first encoded frame of each
                // take becomes time zero. A later frame at 13500 ms after a start at 10000 ms then
                // shows 3500 on the button.
                recordStartTime = timestampMillis;
            }
            // Update timer UI
            runOnUiThread(() -> updateRecordTime(timestampMillis));
        }
    }

    /** Update recording timer UI. */
    private void updateRecordTime(long timestampMillis) {
        // A timer update posted just before a stop can arrive after idle has turned true. This
        // check keeps it from overwriting the timer that was reset to zero.
        if (!idle) {
            recordButton.setSecond(timestampMillis - recordStartTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2001 is the request code that openFilePicker uses, so only results from the audio picker
        // are handled here.
        if (resultCode == RESULT_OK && requestCode == 2001) {
            try {
                Uri uri = data.getData();
                // The Uri is turned into a file path only to check that the file exists; the copy
                // itself reads from the Uri.
                String path = PathUtils.getPathFromUri(this, uri);
                File sourceFile = new File(path);
                if (!sourceFile.exists()) {
                    showErrorMessage("Failed to read music file");
                    return;
                }
                // Spaces are stripped from the name, so "my song.mp3" is copied as "mysong.mp3"
                // into the music dir. Any older file with that name is deleted first so the copy
                // replaces it.
                String sourceFileName = sourceFile.getName().replaceAll(" ", "");
                File targetDir = StorageDirs.getMusicDir(this);
                File targetFile = new File(targetDir.getAbsolutePath(), sourceFileName);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                boolean success = FileUtils.copyUriToFile(this, uri, targetFile);
                if (success) {
                    // The extension check is case-sensitive, so "track.AAC" is converted as well.
                    // Only names ending in lowercase ".aac" are used exactly as copied.
                    if (!sourceFileName.endsWith(".aac")) {
                        // Convert non-AAC files to AAC
                        showLoading("Convert file...", false);
                        AudioConverter converter = AudioConverter.create(this);
                        converter.setSourceFile(targetFile);
                        converter.setTargetFormat(AudioFormat.AAC);
                        converter.setCallback(new FileCallback() {
                            // The entry shows the space-stripped source name but points at the
                            // converted file. Its path is already set, so applyMusic does not
                            // derive one from the empty URL.
                            private void addMusicEntry(String fileName, File outputFile) {
                                Music music = new Music();
                                music.setName(fileName);
                                music.setPath(outputFile.getAbsolutePath());
                                music.setUrl("");
                                applyMusic(music);
                            }

                            @Override
                            public void onFileReady(File outputFile) {
                                Logger.logInfo(TAG, "convert mp3 success " + outputFile.getAbsolutePath());
                                hideLoading();
                                // applyMusic updates a view and starts music preparation, so it is
                                // posted to the UI thread.
                                runOnUiThread(() -> addMusicEntry(sourceFileName, outputFile));
                            }

                            @Override
                            public void onError(Exception e) {
                                Logger.logWarning(TAG, "convert mp3 failed " + e.toString());
                                hideLoading();
                                runOnUiThread(() -> ToastUtils.showToastOnMainThread(" Audio format convert failed. "));
                            }
                        });
                        converter.convert();
                    } else {
                        // An AAC file is used as copied, with no conversion.
                        Music entry = new Music();
                        entry.setName(sourceFileName);
                        entry.setPath(targetFile.getAbsolutePath());
                        entry.setUrl("");
                        applyMusic(entry);
                    }
                } else {
                    ToastUtils.showToastOnMainThread("Failed to copy music ");
                }
            } catch (Exception e) {
                // Any failure while resolving the Uri, copying or starting the conversion ends up
                // here. It is reported with a toast and written to both logs.
                e.printStackTrace();
                ToastUtils.showToastOnMainThread("Failed to copy music " + e.toString());
                Logger.logWarning(TAG, "get local music file failed " + e.toString());
                XLog.e(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each action is ignored while a take is running, so during a recording the user cannot
        // leave the screen, open the options or change the music.
        switch (view.getId()) {
            case R.id.pktu_back:
                if (!idle) {
                    return;
                }
                finish();
                break;
            case R.id.pktu_more:
                if (!idle) {
                    return;
                }
                showOptionsPopup(view);
                break;
            case R.id.pktu_music_container:
                if (!idle) {
                    return;
                }
                onMusicContainerClicked();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_effect_base);
        // The bundle comes from launch. Without one there is nothing to show, so the activity
        // closes before any view or renderer is set up.
        bundle = (EffectBundle) getIntent().getSerializableExtra("bundle");
        if (bundle == null) {
            finish();
            return;
        }

        // A bundle without a local path gets one in the bundle dir, named by
        // FileUtils.getFileNameFromUrl from its URL. The music below is handled the same way in
        // the music dir.
        if (TextUtils.isEmpty(bundle.getBundlePath())) {
            File distFile = new File(StorageDirs.getBundleDir(this), FileUtils.getFileNameFromUrl(bundle.getBundleUrl()));
            bundle.setBundlePath(distFile.getAbsolutePath());
        }

        music = bundle.getMusic();
        // The music is read from the bundle with no null check, so every bundle passed to this
        // screen must carry one.
        if (TextUtils.isEmpty(music.getPath())) {
            File distFile = new File(StorageDirs.getMusicDir(this), FileUtils.getFileNameFromUrl(music.getUrl()));
            music.setPath(distFile.getAbsolutePath());
        }

        effectConfig = new EffectConfig(bundle.getName(), R.drawable.tttd_picasso_e2, bundle.getBundlePath(), 1, effectType, 0);
        Logger.logInfo(TAG, "bundle " + bundle.toString());
        Logger.logInfo(TAG, "music " + music.toString());
        // initViews must run first because initRenderer uses the glSurfaceView it looks up.
        // prepareMusic needs the paths filled in above.
        initViews();
        initRenderer();
        prepareMusic();
        // This must run after initRenderer, because it reads from effectPipeline. It applies the
        // current tracking status to the tips before any callback arrives.
        onTrackingStatusChanged(effectPipeline.getTrackingStatus());
    }

    /**
     * Initialize all views and set up event listeners.
     */
    private void initViews() {
        musicIcon = findViewById(R.id.pktu_music_icon);
        tipsText = findViewById(R.id.pktu_tips);
        recordButton = findViewById(R.id.pktu_record);
        glSurfaceView = findViewById(R.id.pktu_glsurface);
        musicNameText = findViewById(R.id.pktu_music_name);
        faceFrame = findViewById(R.id.pktu_face_frame);
        // Set square preview
        FrameLayout surfaceFrame = findViewById(R.id.pktu_surface_frame);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) surfaceFrame.getLayoutParams();
        // Setting the height to the screen width makes the preview square; a 1080 px wide screen
        // gives a 1080 x 1080 preview area.
        layoutParams.height = ScreenUtils.getScreenWidth();
        surfaceFrame.setLayoutParams(layoutParams);
        findViewById(R.id.pktu_back).setOnClickListener(this);
        findViewById(R.id.pktu_more).setOnClickListener(this);
        findViewById(R.id.pktu_music_container).setOnClickListener(this);
        recordButton.setOnRecordListener(this);
        // frameWidth is 120 dp in pixels, the size passed to convertFrameToBitmap for the small
        // preview image.
        frameWidth = ScreenUtils.dpToPx(120.0F);
        musicNameText.setText(music.getName());
    }

    /**
     * Initialize OpenGL renderer and effect bundle.
     */
    private void initRenderer() {
        // The GL client version has to be set before setRenderer starts the GL thread.
        glSurfaceView.setEGLContextClientVersion(GlUtils.getGlVersion(this));
        renderer = new EffectRenderer(this, glSurfaceView, this);
        cameraOrientation = CameraUtils.getCameraOrientation();
        // The pipeline is built before setRenderer, because the renderer callbacks
        // (onSurfaceCreated, onFrame) call effectPipeline as soon as the GL thread runs.
        effectPipeline = buildEffectPipeline();
        glSurfaceView.setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY, frames are drawn only when a render is requested, not in a
        // continuous loop.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Raw camera frames also go to onCameraFrame, which builds the preview bitmap outside the
        // GL effect path.
        renderer.setCameraFrameListener((data, camera, width) -> onCameraFrame(data, camera, width));
    }

    /**
     * Build the effect pipeline with configuration for this activity.
     */
    private EffectPipeline buildEffectPipeline() {
        Logger.logInfo(TAG, "effectBundle " + effectConfig.toString());
        EffectPipeline.EffectPipelineBuilder builder = new EffectPipeline.EffectPipelineBuilder(this);
        builder.setMode(1);
        builder.setEffectConfig(effectConfig);
        builder.setCameraOrientation(cameraOrientation);
        // effectType is 9 and nothing in this class changes it, so both comparisons are false and
        // overshoot and rotate stay off.
        builder.setOvershootEnabled(effectType == 5);
        builder.setRotateEnabled(effectType == 6);
        builder.setCallback(this);
        // This activity serves as both the pipeline's callback and its record control.
        builder.setRecordControl(this);
        return builder.build();
    }

    /**
     * Handle camera frame for preview bitmap.
     * Every 3rd frame is converted.
     */
    private void onCameraFrame(final byte[] cameraData, Camera camera, int width) {
        // Runs for each raw camera frame. With the preview option on, only frames 0, 3, 6 and so
        // on are converted. If conversion returns null, the method returns before frameCount++, so
        // the next frame is tried again.
        if (selfieMode) {
            if (frameCount % 3 == 0) {
                Bitmap bitmap = CameraUtils.convertFrameToBitmap(cameraData, camera, frameWidth);
                if (bitmap == null) {
                    return;
                }
                runOnUiThread(() -> setPreviewBitmap(bitmap));
            }
        } else {
            // With the option off, a clear is posted on every frame.
            runOnUiThread(() -> clearPreviewBitmap());
        }
        frameCount++;
    }

    /** Show the camera preview bitmap. */
    private void setPreviewBitmap(Bitmap bitmap) {
        renderer.setPreviewBitmap(bitmap);
    }

    /** Remove the camera preview bitmap. */
    private void clearPreviewBitmap() {
        renderer.setPreviewBitmap(null);
    }

    /**
     * Resume after low memory condition.
     */
    private void resumeAfterLowMemory() {
        // This calls the lifecycle method directly, which restarts the renderer, clears
        // pausedWhileRecording and resumes the adapter.
        onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Logger.logInfo(TAG, "onLowMemory");
            // Only during a take: onPause runs the same stop path as leaving the screen, and 500
            // ms later onResume restarts the renderer.
            if (!idle) {
                onPause();
                new Handler().postDelayed(() -> resumeAfterLowMemory(), 500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The music player is released before the base class teardown.
        releaseMusicPlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The renderer also pauses when showMusicSheet calls this method directly.
        renderer.pause();
        // During a take, pausedWhileRecording tells onStopped not to open the editor. performClick
        // hands the stop to the record button's own click handling.
        if (!idle) {
            pausedWhileRecording = true;
            recordButton.performClick();
        }
        if (musicAdapter != null) {
            musicAdapter.pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume");
        // This flag is cleared on every resume, including the direct calls from
        // onMusicSheetDismissed and resumeAfterLowMemory.
        pausedWhileRecording = false;
        renderer.resume();
        if (musicAdapter != null) {
            musicAdapter.resumePlayback();
        }
    }

    @Override
    public void onRecordStart() {
        // showTrackingTips keeps faceDetected up to date. Without a tracked face the take is
        // refused and the button returns to its start state.
        if (!faceDetected) {
            ToastUtils.showToastOnMainThread("Can not recognize your face");
            recordButton.reset();
            return;
        }
        // idle turns false before the start is queued, so the idle check in attachEncoder passes
        // once the encoder is ready.
        idle = false;
        // The recorder and encoders are created on the GL thread, in order with its frame
        // callbacks.
        glSurfaceView.queueEvent(() -> startRecordingOnGlThread());
    }

    @Override
    public void onRecordStop() {
        Logger.logInfo(TAG, "stopRecord");
        // idle turns true at once, so clicks work again immediately, while the real stop runs on
        // the GL thread after any frame in progress.
        idle = true;
        glSurfaceView.queueEvent(() -> stopRecordingOnGlThread());
        recordButton.setSecond(0);
    }

    /** Start recording on OpenGL thread. */
    private void startRecordingOnGlThread() {
        startRecording();
    }

    /** Stop recording on OpenGL thread. */
    private void stopRecordingOnGlThread() {
        stopRecording();
    }

    /** Show or hide the face frame and tips depending on tracking status. */
    private void showTrackingTips(int status) {
        // Status 0 clears faceDetected and makes the tips and frame blink, which blocks recording.
        // Only status 1 hides them; any other value stops the blinking but leaves both visible.
        if (status == 0) {
            faceDetected = false;
            tipsText.startAnimation(AnimationFactory.createBlinkAnimation());
            faceFrame.startAnimation(AnimationFactory.createBlinkAnimation());
        } else {
            faceDetected = true;
            tipsText.clearAnimation();
            faceFrame.clearAnimation();
        }
        faceFrame.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);
        tipsText.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /** Show options popup with music and selfie toggles. */
    private void showOptionsPopup(View anchorView) {
        // The popup is inflated anew each time, with icons that reflect the current musicEnabled
        // and selfieMode.
        View popupView = LayoutInflater.from(this).inflate(R.layout.tttd_layout_pop, null);
        LinearLayout musicOption = popupView.findViewById(R.id.pktu_option_music);
        LinearLayout selfieOption = popupView.findViewById(R.id.pktu_option_selfie);
        ImageView musicOptionIcon = popupView.findViewById(R.id.pktu_option_music_icon);
        ImageView selfieIcon = popupView.findViewById(R.id.pktu_option_selfie_icon);
        musicOptionIcon.setImageResource(musicEnabled ? R.drawable.tttd_icon_radio_n : R.drawable.tttd_icon_radio_c);
        selfieIcon.setImageResource(selfieMode ? R.drawable.tttd_icon_radio_n : R.drawable.tttd_icon_radio_c);
        musicOption.setOnClickListener(v -> toggleMusicEnabled(musicOptionIcon, v));
        selfieOption.setOnClickListener(v -> toggleSelfieOption(selfieIcon, v));
        EasyPopup popup = EasyPopup.create(this);
        popup.setContentView(popupView);
        popup.setFocusAndOutsideEnable(true);
        popup.apply();
        popup.showAtAnchorView(anchorView, YGravity.BELOW, XGravity.ALIGN_RIGHT, 0, -ScreenUtils.dpToPx(15.0F));
    }

    /** Toggle music enabled state and update UI. */
    private void toggleMusicEnabled(ImageView musicOptionIcon, View v) {
        musicEnabled = !musicEnabled;
        // musicEnabled decides at the next startRecording whether music plays, whether a
        // MusicMixer is added and whether the latch counts 2.
        musicIcon.setImageResource(musicEnabled ? R.drawable.tttd_icon_music_on : R.drawable.tttd_icon_music_off);
        musicOptionIcon.setImageResource(musicEnabled ? R.drawable.tttd_icon_radio_n : R.drawable.tttd_icon_radio_c);
    }

    /**
     * Handle music container click - show music selection bottom sheet.
     */
    private void onMusicContainerClicked() {
        showMusicSheet();
    }

    /** Show music selection bottom sheet. */
    private void showMusicSheet() {
        // The camera pauses while the sheet is open. onMusicSheetDismissed calls onResume to
        // restart it, so each open must end in a dismiss.
        onPause();
        View view = LayoutInflater.from(this).inflate(R.layout.tttd_sheet_musics, null);
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_item_musics_header, null);
        ListView listView = view.findViewById(R.id.music_list);
        LinearLayout pickFile = headView.findViewById(R.id.choose_file);
        listView.addHeaderView(headView);
        List<Music> musics = BundleDownloader.getInstance().getMusics();
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.sheetDialogTheme);
        dialog.setContentView(view);
        // The behavior is read from the sheet's parent view, which exists once setContentView has
        // run.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        musicAdapter = new MusicAdapter(this, musics, music, new MusicAdapter.OnPlayClickListener() {
            @Override
            public void onMusicSelected(Music music) {
                // The sheet closes before the choice is applied, and applying it may start a
                // download.
                dialog.dismiss();
                selectMusic(music);
            }
        });
        listView.setAdapter(musicAdapter);
        pickFile.setOnClickListener(v -> onPickFileClicked(dialog, v));
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                Logger.logInfo(TAG, "onSlide " + slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                Logger.logInfo(TAG, "AAAAA bottom sheet on onStateChanged " + newState);
                // A hidden state is pushed back to collapsed, so dragging the sheet down does not
                // hide it; it closes by cancel or by a touch outside.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        dialog.setOnDismissListener(dialogInterface -> onMusicSheetDismissed(dialogInterface));
        dialog.show();
    }

    /** Handle music selection from bottom sheet. */
    private void selectMusic(Music music) {
        applyMusicChoice(music);
    }

    /** Dismiss the sheet and open the file picker for local music. */
    private void onPickFileClicked(BottomSheetDialog dialog, View v) {
        // Closing the sheet resumes the camera through its dismiss listener. The picker's result
        // then comes back through onActivityResult.
        dialog.dismiss();
        openFilePicker();
    }

    /** Open system file picker to choose local music file. */
    private void openFilePicker() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 2001);
    }

    /** Read the music duration; music shorter than 30 seconds is repeated before the player is prepared. */
    private void prepareMusic() {
        Logger.logInfo(TAG, "prepareMusicPlayer " + (music == null ? null : " path: " + music.getPath()));
        // FFprobe reads the file at music.getPath(). No information or an empty duration leaves
        // musicPrepared false, so startMusic plays nothing.
        MediaInformation mediaInformation = FFprobe.getMediaInformation(music.getPath());
        if (mediaInformation == null || TextUtils.isEmpty(mediaInformation.getDuration())) {
            musicPrepared = false;
            return;
        }

        Logger.logInfo(TAG, "mediaInformation " + mediaInformation.getDuration());
        float duration = Float.parseFloat(mediaInformation.getDuration());
        // Tracks shorter than 30 are repeated before playback; longer ones go straight to the
        // player.
        if (duration < 30.0F) {
            showLoading("Prepare music file...", false);
            AudioMerger merger = AudioMerger.create(this);
            merger.setSourceFile(new File(music.getPath()));
            // The copy count is enough to pass 30. A duration of 12.5 gives (int)(30 / 12.5) = 2,
            // plus 1, so 3 copies.
            merger.setCopyCount((int) (30.0F / duration) + 1);
            merger.setCallback(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    Logger.logInfo(TAG, "prepare music file success ");
                    hideLoading();
                    // The player is built only after the merge completes, and on the UI thread.
                    runOnUiThread(() -> reloadPlayer());
                }

                private void reloadPlayer() {
                    prepareMusicPlayer();
                }

                @Override
                public void onError(Exception e) {
                    Logger.logWarning(TAG, "prepare music file failed " + e.toString());
                    hideLoading();
                    runOnUiThread(() -> ToastUtils.showToastOnMainThread("Prepare music file failed " + e.toString()));
                }
            });
            merger.merge();
        } else {
            prepareMusicPlayer();
        }
    }

    /**
     * Prepare music player for background music during recording.
     */
    private void prepareMusicPlayer() {
        try {
            // The flag is cleared and any old player released first, so a failed prepare never
            // leaves an old player marked as ready.
            musicPrepared = false;
            releaseMusicPlayer();
            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(music.getPath());
            musicPlayer.setOnPreparedListener(this::onMusicPrepared);
            musicPlayer.setOnErrorListener(this::onMusicError);
            // Looping keeps the music going through takes that run longer than the track.
            musicPlayer.setLooping(true);
            // prepare() blocks the calling thread until the source is loaded. An IOException from
            // setDataSource or prepare leaves musicPrepared false.
            musicPlayer.prepare();
        } catch (IOException e) {
            Logger.logInfo(TAG, "prepareMusicPlayer exception: " + e.toString());
            musicPrepared = false;
            e.printStackTrace();
        }
    }

    /** Release the adapter and resume when the music sheet is dismissed. */
    private void onMusicSheetDismissed(DialogInterface dialogInterface) {
        Logger.logInfo(TAG, "AAAAA bottom sheet on diamissed ");
        // The adapter is released but stays in the field, so later onPause and onResume calls
        // still reach pausePlayback and resumePlayback on it.
        musicAdapter.release();
        onResume();
    }

    /** Release music player resources. */
    private void releaseMusicPlayer() {
        // The player is stopped only if playing, then released and set to null, so later checks
        // treat it as absent.
        if (musicPlayer != null) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /** Toggle the preview option and update its icon. */
    private void toggleSelfieOption(ImageView selfieIcon, View v) {
        // onCameraFrame reads selfieMode on every camera frame, so the change applies from the
        // next frame.
        toggleSelfieFlag();
        selfieIcon.setImageResource(selfieMode ? R.drawable.tttd_icon_radio_n : R.drawable.tttd_icon_radio_c);
    }

    /** Toggle the preview option flag. */
    private void toggleSelfieFlag() {
        selfieMode = !selfieMode;
    }

    /** Apply chosen music to recording. */
    private void applyMusicChoice(Music music) {
        // Music that is not cached is downloaded on a background thread behind a loading dialog.
        // Cached music that BundleDownloader reports as locked is refused with a toast; any other
        // cached music is applied at once.
        if (!BundleDownloader.getInstance().isMusicCached(music)) {
            showLoading("Loading resource", false);
            BackgroundExecutor.getInstance().execute(() -> downloadMusic(music));
        } else {
            if (BundleDownloader.getInstance().isMusicLocked(music)) {
                ToastUtils.showToastOnMainThread("Resource is downloading, please try later.");
                return;
            }
            applyMusic(music);
        }
    }

    /** Download and prepare music resource in background. */
    private void downloadMusic(Music music) {
        // Runs on the BackgroundExecutor thread. The result goes to the UI thread because
        // onMusicLoaded shows dialogs and updates views.
        boolean success = BundleDownloader.getInstance().downloadMusic(music);
        hideLoading();
        runOnUiThread(() -> onMusicLoaded(success, music));
    }

    /**
     * Handle music load completion.
     */
    private void onMusicLoaded(boolean success, Music music) {
        if (!success) {
            // On failure, a disconnected network gets an alert and any other cause gets a toast.
            if (!ScreenUtils.isNetworkConnected(this)) {
                showAlert("Network Disconnected.");
            } else {
                ToastUtils.showToastOnMainThread("Load resource failed");
            }
        } else {
            applyMusic(music);
        }
    }

    /** Apply selected music. */
    private void applyMusic(Music music) {
        // This replaces the current music. A missing path is derived from the URL, then
        // prepareMusic probes the file and rebuilds the player.
        this.music = music;
        if (TextUtils.isEmpty(music.getPath())) {
            File distFile = new File(StorageDirs.getMusicDir(this), FileUtils.getFileNameFromUrl(this.music.getUrl()));
            music.setPath(distFile.getAbsolutePath());
        }
        musicNameText.setText(music.getName());
        prepareMusic();
    }

    /**
     * Handle music player error.
     */
    private boolean onMusicError(MediaPlayer player, int what, int extra) {
        Logger.logInfo(TAG, "prepareMusicPlayer error " + what + " " + extra);
        musicPrepared = false;
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    }

    /**
     * Handle music player prepared.
     */
    private void onMusicPrepared(MediaPlayer player) {
        Logger.logInfo(TAG, "prepareMusicPlayer onPrepared");
        // startMusic checks this flag before starting playback.
        musicPrepared = true;
    }

    /**
     * Start video recording.
     * Creates the recorder and encoders and starts the music.
     */
    private void startRecording() {
        try {
            // The reset makes encodeFrame take the first frame of this take as time zero.
            recordStartTime = 0;
            // There is one count for each component that will report onStopped: the VideoEncoder,
            // plus the MusicMixer when music is on.
            stopLatch = new CountDownLatch(musicEnabled ? 2 : 1);
            String videoFileName = "Face Animator_";
            videoFileName += TimeUtils.getTimestamp() + ".mp4";
            // The file name is "Face Animator_", a timestamp and ".mp4", in the video dir. The
            // file is kept in videoFile for the editor.
            videoFile = new File(StorageDirs.getVideoDir(this), videoFileName);
            recorder = new VideoRecorder(videoFile.getAbsolutePath());
            Logger.logInfo(TAG, "videoFileName " + videoFile.getAbsolutePath());
            // Width is fixed at 720. Height is the preview height rounded down to an even number,
            // so 1081 becomes 1081 / 2 * 2 = 1080 by integer division.
            int videoWidth = 720;
            int videoHeight = renderer.getPreviewHeight() / 2 * 2;
            Logger.logInfo(TAG, "videoWidth " + videoWidth + " videoHeight " + videoHeight);
            // The encoder is created with the recorder and recordListener and is not stored here.
            // The field is set only in attachEncoder, after onPrepared reports it.
            new VideoEncoder(recorder, recordListener, videoWidth, videoHeight);
            if (musicEnabled) {
                Logger.logInfo(TAG, "music.path: " + music.getPath());
                // Music starts before the mixer exists. If the player is not prepared, startMusic
                // does nothing but the mixer is still added.
                startMusic();
                new MusicMixer(recorder, recordListener, music.getPath());
            }
            // An IOException at any step puts the screen back to idle and shows an error.
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            idle = true;
            e.printStackTrace();
            showErrorMessage("record failed ");
            Logger.logInfo(TAG, "startRecording exception: " + e.toString());
        }
    }

    /**
     * Start music playback during recording.
     */
    private void startMusic() {
        if (musicPrepared) {
            musicPlayer.start();
        }
    }

    /**
     * Stop video recording.
     * Stops the music and the recorder.
     */
    private void stopRecording() {
        Logger.logInfo(TAG, "stopRecording: ");
        try {
            // Music stops first. The encoder reference is cleared under recordLock before
            // recorder.stop, so encodeFrame hands no more frames to an encoder that is shutting
            // down.
            stopMusic();
            if (recorder != null) {
                synchronized (recordLock) {
                    videoEncoder = null;
                }
                recorder.stop();
                // Setting recorder to null makes a second stop skip this block.
                recorder = null;
            }
        } catch (Exception e) {
            // On failure idle is set to true, so the screen leaves the recording state.
            idle = true;
            e.printStackTrace();
            Logger.logInfo(TAG, "stopRecording exception: " + e.toString());
        }
    }

    /**
     * Stop music playback during recording.
     */
    private void stopMusic() {
        if (musicPlayer != null) {
            // The player is stopped without an isPlaying check; onStopped later stops it again if
            // it is still playing, then resets it.
            musicPlayer.stop();
        }
    }
}
