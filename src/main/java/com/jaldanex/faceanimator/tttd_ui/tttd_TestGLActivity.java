/*
 * Draws one bitmap as a texture on a full-viewport quad with OpenGL ES 1.x fixed-function calls
 * through a GLSurfaceView that is as tall as the screen is wide and centered on a red FrameLayout.
 * TextureRenderer runs on the GL thread: onSurfaceCreated resets textureId, onDrawFrame uploads
 * the bitmap once per new surface and draws the quad on every frame, and the vertex and
 * texture-coordinate buffers are built on first draw. onResume and onPause forward to the view so
 * rendering pauses with the activity.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.util.ScreenUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class tttd_TestGLActivity extends BaseActivity {

    private Bitmap testBitmap;
    private GLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded once and kept, so every texture upload, including after the GL context is
        // recreated, reuses this bitmap.
        testBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tttd_no_track_face);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.RED);
        setContentView(frameLayout);

        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        glSurfaceView.setRenderer(new TextureRenderer());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height equals the screen width, so with MATCH_PARENT width the view is square on a
        // full-width window; gravity centers it.
        layoutParams.height = ScreenUtils.getScreenWidth();
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.addView(glSurfaceView, layoutParams);

    }

    class TextureRenderer implements GLSurfaceView.Renderer {


        /**
         * Corners in clip space ordered bottom-left, bottom-right, top-left, top-right, so
         * GL_TRIANGLE_STRIP draws two triangles covering the whole viewport.
         */
        float[] vertices = {
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                -1.0f, 1.0f, 0.0f,
                1.0f, 1.0f, 0.0f
        };

        /**
         * texImage2D puts the bitmap's first row at t = 0, so the bottom vertices take t = 1 and
         * the image appears upright.
         */
        float[] texCoords = {
                0, 1,
                1, 1,
                0, 0,
                1, 0
        };

        FloatBuffer vertexBuffer = null;
        FloatBuffer texCoordBuffer = null;

        /**
         * -1 means no texture exists in the current context; loadTexture replaces it with the
         * generated name.
         */
        int textureId = -1;

        private void initTexCoordBuffer() {
            // Direct buffers in native byte order are needed because GL reads them from native
            // memory; here 8 floats * 4 bytes = 32 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * Float.BYTES);
            byteBuffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = byteBuffer.asFloatBuffer();
            texCoordBuffer.put(texCoords);
            texCoordBuffer.position(0);
        }

        private void initVertexBuffer() {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
            byteBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = byteBuffer.asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The texture is loaded only while none has been created yet; the quad is drawn on
            // every frame
            if (textureId == -1) {
                deleteTexture(gl);
                loadTexture(gl);
            }
            drawQuad(gl);
        }

        private void deleteTexture(GL10 gl) {
            int textures[] = {textureId};
            gl.glDeleteTextures(1, textures, 0);
        }

        private void loadTexture(GL10 gl) {
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            textureId = textures[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // No mipmaps are generated, so the min filter has to be a non-mipmap mode such as
            // GL_LINEAR, or the texture would be incomplete.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, testBitmap, 0);
        }

        private void drawQuad(GL10 gl) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            if (vertexBuffer == null) {
                initVertexBuffer();
            }

            if (texCoordBuffer == null) {
                initTexCoordBuffer();
            }

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            // vertices.length / 3 = 12 / 3 = 4 vertices, matching the 3 floats per vertex given to
            // glVertexPointer.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glClearColor(0, 0, 0, 1);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Fixed-function texturing draws nothing textured unless GL_TEXTURE_2D is enabled in
            // the new context.
            gl.glEnable(GL10.GL_TEXTURE_2D);
            // A new surface comes with a new context, which holds no texture yet.
            textureId = -1;
        }

    }

    @Override
    protected void onResume() {
        glSurfaceView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        glSurfaceView.onPause();
        super.onPause();
    }
}
