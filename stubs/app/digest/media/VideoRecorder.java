// Stands in for the face-effect SDK's MP4 recorder: hands on to Debian's ffmpeg, which writes a
// playable MP4 of the recorded length, with the mixed music, when ffprobe can read it, looped
// under it.
package app.digest.media;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoRecorder {
    private final String path;
    private final List<MediaComponent> components = new ArrayList<>();
    private long startNanos;

    public VideoRecorder(String path) {
        this.path = path;
    }

    void add(MediaComponent component) {
        components.add(component);
    }

    /** Checks that the output file can be written. */
    public void prepare() throws IOException {
        new FileOutputStream(path).close();
    }

    public void start() {
        startNanos = System.nanoTime();
        for (MediaComponent component : components) {
            component.listener.onPrepared(component);
        }
    }

    /** Writes the file, then reports every component stopped. */
    public void stop() {
        String seconds = String.format(Locale.US, "%.3f", (System.nanoTime() - startNanos) / 1e9);
        List<String> args = new ArrayList<>();
        for (MediaComponent component : components) {
            if (component instanceof VideoEncoder) {
                VideoEncoder video = (VideoEncoder) component;
                args.addAll(List.of("-f", "lavfi", "-i", "color=c=0x3366cc:r=30:s=" + video.width + "x" + video.height));
            } else if (FFprobe.getMediaInformation(((MusicMixer) component).musicPath) != null) {
                args.addAll(List.of("-stream_loop", "-1", "-i", ((MusicMixer) component).musicPath));
            }
        }
        args.addAll(List.of("-t", seconds, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", path));
        int rc = FFmpeg.execute(args.toArray(new String[0]));
        for (MediaComponent component : components) {
            component.listener.onStopped(component);
        }
        if (rc != 0) {
            throw new IllegalStateException("ffmpeg failed to write " + path + ": " + rc);
        }
    }
}
