// Stands in for mobile-ffmpeg's ExecuteCallback: the result of an asynchronous ffmpeg run.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
