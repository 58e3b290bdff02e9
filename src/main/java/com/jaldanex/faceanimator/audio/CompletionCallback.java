/*
 * Reports the end of a task that yields no value, as an error or a success.
 */
package com.jaldanex.faceanimator.audio;

public interface CompletionCallback {

    void onError(Exception e);

    void onSuccess();
}
