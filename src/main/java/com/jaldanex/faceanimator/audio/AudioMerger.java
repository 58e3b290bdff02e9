/*
 * Joins a source audio file with copyCount - 1 extra files made from it through b.c, using
 * FFmpeg's concat protocol, and writes the joined stream to a mixed- file in the same folder.
 * Callers set the source, an optional copy count and a callback, then call merge. When FFmpeg
 * returns, onConcatFinished deletes every input including the source, hands the mixed file and the
 * source path to b.c, then deletes the mixed file.
 */
package com.jaldanex.faceanimator.audio;

import android.content.Context;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jaldanex.faceanimator.log.Logger;

import e.c.f.b;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioMerger {
    private static final String TAG = AudioMerger.class.getSimpleName();
    private CompletionCallback callback;
    private File sourceFile;
    /**
     * Total number of inputs in the join, source included; 2 means one extra file, and values
     * below 2 leave only the source.
     */
    private int copyCount = 2;

    /**
     * The source is inputList's first entry, so it is deleted along with the extra files before
     * b.c receives destFile and sourceFile; an IOException from b.c is reported through onError.
     */
    private void onConcatFinished(List<File> inputList, File destFile, long executionId, int rsCode) {
        if (rsCode != 0) {
            callback.onError(new Exception("prepare file failed  "));
            return;
        }
        Logger.logInfo(TAG, "rsCode " + rsCode);
        try {
            for (int i = 0; i < inputList.size(); i++) {
                inputList.get(i).delete();
            }
            b.c(destFile, sourceFile);
            destFile.delete();
            Logger.logInfo(TAG, "replace success " + rsCode);
            callback.onSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logInfo(TAG, "delete working file failed " + e.toString());
            callback.onError(new Exception("prepare file failed"));
        }

    }

    public static AudioMerger create(Context context) {
        return new AudioMerger(context);
    }

    private AudioMerger(Context context) {

    }

    /**
     * callback must be set first; a source path with no parent folder makes getParentFile return
     * null, and the resulting exception reaches onError through the catch.
     */
    public void merge() {
        if (sourceFile == null || !sourceFile.exists()) {
            callback.onError(new IOException("File not exists"));
            return;
        }

        if (!sourceFile.canRead()) {
            callback.onError(new IOException("Can't read the file. Missing permission?"));
            return;
        }
        try {
            List<File> inputList = new ArrayList<>();
            inputList.add(sourceFile);
            for (int i = 0; i < copyCount - 1; i++) {
                // With copyCount 3 and source a.mp3 this names 0-a.mp3 and then 1-a.mp3, both in
                // the source's folder.
                File targetFile = new File(sourceFile.getParentFile().getAbsolutePath(), i + "-" + sourceFile.getName());
                b.c(sourceFile, targetFile);
                inputList.add(targetFile);
                Logger.logInfo(TAG, "file copied " + targetFile.getAbsolutePath());
            }
            File destFile = new File(sourceFile.getParentFile().getAbsolutePath(), "mixed-" + sourceFile.getName());
            // Clears an earlier output so FFmpeg does not meet an existing file.
            if (destFile.exists()) {
                destFile.delete();
            }
            // "|"-separated list of inputs for ffmpeg's concat protocol
            StringBuffer paths = new StringBuffer();
            for (int i = 0; i < inputList.size(); i++) {
                paths.append(inputList.get(i).getAbsolutePath());
                if (i != inputList.size() - 1) {
                    paths.append("|");
                }
            }
            // Example: -i concat:/d/a.mp3|/d/0-a.mp3 -c copy /d/mixed-a.mp3, one argument each. The
            // streams are copied without re-encoding.
            String[] command = {"-i", "concat:" + paths.toString(), "-c", "copy", destFile.getAbsolutePath()};
            Logger.logInfo(TAG, "commond " + String.join(" ", command));
            FFmpeg.executeAsync(command, (executionId, rsCode) -> {
                onConcatFinished(inputList, destFile, executionId, rsCode);
            });
        } catch (Exception e) {
           callback.onError(e);
        }
    }

    public AudioMerger setCallback(CompletionCallback callback) {
        this.callback = callback;
        return this;
    }

    public AudioMerger setCopyCount(int copyCount) {
        this.copyCount = copyCount;
        return this;
    }

    public AudioMerger setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }
}
