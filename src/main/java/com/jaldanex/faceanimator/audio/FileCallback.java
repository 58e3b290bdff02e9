/*
 * Reports either an error or the finished file of a file-producing task.
 */
package com.jaldanex.faceanimator.audio;

import java.io.File;

public interface FileCallback {

    void onError(Exception e);

    void onFileReady(File file);
}
