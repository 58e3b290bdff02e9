/*
 * Converts an audio file to another format with FFmpeg and writes the result beside the source
 * under the target extension. Callers chain setSourceFile, setTargetFormat and setCallback, then
 * call convert. The callback hears about a missing or unreadable source at once, and about the
 * FFmpeg result later through onConvertFinished, which treats return code 0 as success.
 */
package com.jaldanex.faceanimator.audio;

import android.content.Context;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jaldanex.faceanimator.log.Logger;

import java.io.File;
import java.io.IOException;

public class AudioConverter {
    private static final String TAG = AudioConverter.class.getSimpleName();
    private File sourceFile;
    private FileCallback callback;
    private AudioFormat targetFormat;

    /**
     * Cuts the text after the last dot and appends the format's extension, so /d/song.mp3 with AAC
     * gives /d/song.aac; a path with no dot yields just aac.
     */
    private static File replaceExtension(File file, AudioFormat format) {
        String[] strs = file.getPath().split("\\.");
        String path = file.getPath();
        path = path.substring(0, path.length() - strs[strs.length - 1].length()) + format.extension();
        return new File(path);
    }

    private void onConvertFinished(File fileToConvert, long executionId, int rsCode) {
        if (rsCode == 0) {
            this.callback.onFileReady(fileToConvert);
        } else {
            Logger.logWarning(TAG, "convert mp3 to acc failed " + rsCode);
            this.callback.onError(new Exception("Audio format conversion failed"));
        }
    }

    public static AudioConverter create(Context context) {
        return new AudioConverter(context);
    }

    private AudioConverter(Context context) {
    }

    /**
     * callback and targetFormat must be set first, as both are dereferenced without checks.
     */
    public void convert() {
        if (sourceFile == null || !sourceFile.exists()) {
            callback.onError(new IOException("File not exists"));
            return;
        }

        if (!sourceFile.canRead()) {
            callback.onError(new IOException("Can't read the file. Missing permission?"));
            return;
        }

        File dstFile = replaceExtension(sourceFile, targetFormat);
        // Removes an earlier output so FFmpeg does not meet an existing output file.
        if (dstFile.exists()) {
            dstFile.delete();
        }
        try {
            Logger.logInfo(TAG, "source file " + sourceFile.getAbsolutePath() + " destFile " + dstFile.getAbsolutePath());
            FFmpeg.executeAsync(new String[]{"-i", sourceFile.getAbsolutePath(), "-acodec", "aac", dstFile.getAbsolutePath()}, (executionId, rsCode) -> onConvertFinished(dstFile, executionId, rsCode));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public AudioConverter setCallback(FileCallback callback) {
        this.callback = callback;
        return this;
    }

    public AudioConverter setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }

    public AudioConverter setTargetFormat(AudioFormat format) {
        this.targetFormat = format;
        return this;
    }
}
