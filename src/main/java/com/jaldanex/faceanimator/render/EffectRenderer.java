/*
 * Two threads share this renderer: resume, pause and the camera's preview callbacks run off the GL
 * thread, while the GLSurfaceView.Renderer methods run on the GL thread. The camera and the
 * SurfaceTexture come into being on different threads, so both openCamera and onSurfaceCreated
 * call startPreview, and only the later of the two starts the preview. Each preview frame is
 * stored in lastFrame for the next draw, and each new camera image requests a render. The draw
 * then latches the image, lets the RendererCallback choose the texture and draws it as one
 * full-screen quad.
 */
package com.jaldanex.faceanimator.render;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.util.FrameRateLimiter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Previews the front camera into an external texture, hands each frame to the callback and draws
 * the texture it returns, with the preview bitmap, when set, in the top left corner.
 */
public class EffectRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    private static final String TAG = "EffectRenderer";

    /**
     * Gets each raw preview frame and the preview width; the height is not passed.
     */
    public interface CameraFrameListener {
        void onCameraFrame(byte[] data, Camera camera, int width);
    }

    /** Height of a 720 wide video when the camera's preview size is not known (16:9). */
    private static final int DEFAULT_PREVIEW_HEIGHT = 1280;
    /**
     * A full-screen quad in clip space, ordered bottom left, bottom right, top left, top right, so
     * that four points of a triangle strip cover it as two triangles.
     */
    private static final float[] VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Texture corners in the same order as VERTICES, so the whole texture maps once onto the quad.
     */
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};
    /** Flips a bitmap texture, whose rows run top down, for GL's bottom-up coordinates. */
    private static final float[] FLIP_MATRIX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    /**
     * Both programs share this shader: it multiplies each texture coordinate by uTexMatrix, so the
     * same code applies the SurfaceTexture's transform or FLIP_MATRIX.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\nvarying vec2 vTexCoord;\n"
            + "void main() {\n  gl_Position = aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\nvoid main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
    /**
     * The camera texture needs the samplerExternalOES sampler, and the #extension line goes first
     * because GLSL ES allows it only before other shader code.
     */
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES");

    private final Activity activity;
    private final GLSurfaceView glSurfaceView;
    private final RendererCallback callback;
    private final FrameRateLimiter frameRateLimiter = new FrameRateLimiter();
    /**
     * Direct buffers in native byte order, which glVertexAttribPointer on Android needs; made once
     * and reused by every draw.
     */
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);
    private final float[] texMatrix = new float[16];

    /**
     * camera is assigned only inside synchronized methods and surfaceTexture only inside
     * synchronized blocks, so startPreview on either thread sees both together.
     */
    private Camera camera;
    /**
     * Both stay 0 until a camera opens, and getPreviewHeight takes a width of 0 to mean unknown.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Written on the camera's callback thread and read on the GL thread, hence volatile; the
     * callback gets null until the first preview frame arrives.
     */
    private volatile byte[] lastFrame;
    private CameraFrameListener frameListener;

    private SurfaceTexture surfaceTexture;
    private int cameraTexture;
    private int oesProgram;
    private int textureProgram;
    private int bitmapTexture;
    private int viewWidth;
    private int viewHeight;
    private volatile Bitmap previewBitmap;

    /**
     * Does no camera or GL work; resume opens the camera and the GL thread builds the rest.
     */
    public EffectRenderer(Activity activity, GLSurfaceView glSurfaceView, RendererCallback callback) {
        this.activity = activity;
        this.glSurfaceView = glSurfaceView;
        this.callback = callback;
    }

    public void setCameraFrameListener(CameraFrameListener listener) {
        frameListener = listener;
    }

    /** Shown over the camera picture until it is set to null. */
    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    /** What the video encoder reads the frame time from. */
    public SurfaceTexture getOutputTexture() {
        // Null until onSurfaceCreated, and null again after releaseSurface.
        return surfaceTexture;
    }

    /** Height of the camera picture when it is scaled, upright, to a width of 720. */
    public int getPreviewHeight() {
        if (previewWidth == 0) {
            return DEFAULT_PREVIEW_HEIGHT;
        }
        // Divides the long side by the short side, so the result does not depend on orientation,
        // and multiplies before the integer division: 1280x720 gives 720 * 1280 / 720 = 1280, and
        // 640x480 gives 720 * 640 / 480 = 960.
        return 720 * Math.max(previewWidth, previewHeight) / Math.min(previewWidth, previewHeight);
    }

    public void resume() {
        openCamera();
        glSurfaceView.onResume();
    }

    public void pause() {
        // The camera stops sending frames into the texture before releaseSurface frees it, and the
        // release is queued because GL objects must be deleted on the GL thread.
        releaseCamera();
        glSurfaceView.queueEvent(this::releaseSurface);
        glSurfaceView.onPause();
    }

    private synchronized void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first front camera that opens; the test on camera comes before the
        // next getCameraInfo, so info still holds that camera's data afterwards.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.logWarning(TAG, "open camera failed " + e);
                    return;
                }
            }
        }
        if (camera == null) {
            Logger.logWarning(TAG, "no front camera");
            return;
        }
        // No size is requested, so this is the size the camera already reports.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // The front camera is mirrored, so its rotation is counted the other way.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // For example, a sensor orientation of 270 at display rotation 0 gives (360 - 270) % 360 =
        // 90; at rotation 1 it gives (360 - 0) % 360 = 0, the outer modulo turning 360 into 0.
        camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        camera.setPreviewCallback(this);
        startPreview();
    }

    /** Starts the preview once both the camera and the texture exist. */
    private synchronized void startPreview() {
        // The earlier of the two callers returns here, and the later one starts the preview.
        if (camera == null || surfaceTexture == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException e) {
            Logger.logWarning(TAG, "start preview failed " + e);
        }
    }

    private synchronized void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops, and a second call, or a call with
            // no camera, does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lastFrame = data;
        if (frameListener != null) {
            frameListener.onCameraFrame(data, camera, previewWidth);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Textures and programs are made before the SurfaceTexture, which wraps cameraTexture.
        cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        bitmapTexture = createTexture(GLES20.GL_TEXTURE_2D);
        oesProgram = createProgram(OES_FRAGMENT_SHADER);
        textureProgram = createProgram(FRAGMENT_SHADER);
        synchronized (this) {
            surfaceTexture = new SurfaceTexture(cameraTexture);
        }
        surfaceTexture.setOnFrameAvailableListener(texture -> glSurfaceView.requestRender());
        frameRateLimiter.reset();
        callback.onSurfaceCreated();
        // Starts the preview if the camera opened before this surface existed.
        startPreview();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        callback.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        frameRateLimiter.waitForNextFrame();
        // Latches the newest camera image into cameraTexture on the GL thread, and the matrix read
        // next belongs to that image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // The callback may return cameraTexture itself, another 2D texture id, or a value of 0 or
        // less, which leaves only the cleared screen.
        int texture = callback.onFrame(lastFrame, previewWidth, previewHeight, cameraTexture, texMatrix, VERTICES,
                surfaceTexture.getTimestamp());
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The external OES texture needs its own program and the camera's matrix, while any other
        // positive id is drawn as a flipped 2D texture.
        if (texture == cameraTexture) {
            draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, texMatrix);
        } else if (texture > 0) {
            draw(textureProgram, GLES20.GL_TEXTURE_2D, texture, FLIP_MATRIX);
        }
        // Read once into a local, so a setPreviewBitmap from another thread cannot change it
        // between the check and the upload, which happens again on every frame.
        Bitmap bitmap = previewBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The viewport's origin is at the bottom left, so y = viewHeight - height puts the
            // bitmap at the top at its own pixel size; a 300x400 bitmap in a 1080x1920 view gets
            // (0, 1520, 300, 400).
            GLES20.glViewport(0, viewHeight - bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight());
            draw(textureProgram, GLES20.GL_TEXTURE_2D, bitmapTexture, FLIP_MATRIX);
        }
    }

    /** Runs on the GL thread when the activity pauses; the next resume creates the surface again. */
    private void releaseSurface() {
        synchronized (this) {
            // A second call finds null and returns, so each surface's textures and programs are
            // deleted once.
            if (surfaceTexture == null) {
                return;
            }
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(2, new int[]{cameraTexture, bitmapTexture}, 0);
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteProgram(textureProgram);
        callback.onSurfaceDestroy();
    }

    private void draw(int program, int target, int texture, float[] matrix) {
        GLES20.glUseProgram(program);
        // The sampler is set to unit 0, where the texture is bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering with no mipmaps, and clamp-to-edge, the only wrap mode external OES
        // textures accept.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
