// Stands in for the face-effect SDK's recorder track: a part of a VideoRecorder that reports when
// the recording starts and when it has stopped.
package app.digest.media;

public abstract class MediaComponent {

    public interface Listener {
        void onPrepared(MediaComponent component);

        void onStopped(MediaComponent component);
    }

    final Listener listener;

    MediaComponent(VideoRecorder recorder, Listener listener) {
        this.listener = listener;
        recorder.add(this);
    }
}
