/*
 * Stand-in for mobile-ffmpeg's Config (see FFmpeg in this folder): the return codes that
 * FFMpegManager compares the ffmpeg exit code with.
 */
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
}
