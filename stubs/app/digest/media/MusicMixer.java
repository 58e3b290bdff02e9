// Stands in for the face-effect SDK's music track: the recorder mixes this file into the recording.
package app.digest.media;

public class MusicMixer extends MediaComponent {
    final String musicPath;

    public MusicMixer(VideoRecorder recorder, Listener listener, String musicPath) {
        super(recorder, listener);
        this.musicPath = musicPath;
    }
}
