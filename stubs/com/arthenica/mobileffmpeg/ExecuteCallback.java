/*
 * Stand-in for mobile-ffmpeg's ExecuteCallback (see FFmpeg in this folder).
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
