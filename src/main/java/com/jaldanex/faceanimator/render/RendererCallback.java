package com.jaldanex.faceanimator.render;

/**
 * Called by EffectRenderer on the GL thread.
 */
public interface RendererCallback {

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    /**
     * Receives the latest camera frame and the external texture it was drawn into; returns the
     * texture to show.
     */
    int onFrame(byte[] nv21, int width, int height, int texture, float[] texMatrix, float[] vertices, long timestampNanos);

    void onSurfaceDestroy();
}
