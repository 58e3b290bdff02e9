// Stands in for the face-effect SDK's video track encoder. Its frames come from GL, which the
// stand-in does not read back: the recorder writes a plain picture of the encoder's size instead.
package app.digest.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

public class VideoEncoder extends MediaComponent {
    final int width;
    final int height;

    public VideoEncoder(VideoRecorder recorder, Listener listener, int width, int height) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
    }

    public void setEglContext(EGLContext context) {
    }

    public void encodeFrame(int texture, float[] vertices, float[] texMatrix, SurfaceTexture surfaceTexture) {
    }
}
