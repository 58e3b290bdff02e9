// Stands in for the face-effect SDK's effect pipeline (a renderer, not rebuilt): frames pass
// through unchanged and no face is tracked.
package app.digest;

import android.content.Context;

import app.digest.effect.EffectConfig;

public class EffectPipeline {
    /** Status the stand-in reports: no tracker runs, so recording is allowed and the tips stay shown. */
    private static final int STATUS_UNTRACKED = 2;

    public interface EffectCallback {
        void onTrackingStatusChanged(int status);

        void onFaceOffset(double xOffset, double yOffset);
    }

    public interface RecordControl {
    }

    private EffectPipeline() {
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceDestroyed() {
    }

    public void setMirrored(boolean mirrored) {
    }

    /** Returns the texture to show: the camera's own. */
    public int processFrame(byte[] nv21, int width, int height, int texture) {
        return texture;
    }

    /** Returns the texture to show: the camera's own. */
    public int processCopiedFrame(byte[] nv21, int height, int texture) {
        return texture;
    }

    public int getTrackingStatus() {
        return STATUS_UNTRACKED;
    }

    public static class EffectPipelineBuilder {

        public EffectPipelineBuilder(Context context) {
        }

        public void setMode(int mode) {
        }

        public void setEffectConfig(EffectConfig config) {
        }

        public void setCameraOrientation(int orientation) {
        }

        public void setOvershootEnabled(boolean enabled) {
        }

        public void setRotateEnabled(boolean enabled) {
        }

        public void setCallback(EffectCallback callback) {
        }

        public void setRecordControl(RecordControl control) {
        }

        public EffectPipeline build() {
            return new EffectPipeline();
        }
    }
}
