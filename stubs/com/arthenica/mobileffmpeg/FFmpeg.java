/*
 * Stand-in for mobile-ffmpeg's FFmpeg, which no registry here serves: it hands the same
 * arguments on to Debian's ffmpeg program, off the calling thread, and calls back with its
 * exit code.
 */
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            command.addAll(Arrays.asList(arguments));
            int returnCode;
            try {
                Process process = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                returnCode = process.waitFor();
            } catch (Exception e) {
                returnCode = 1;
            }
            callback.apply(executionId, returnCode);
        }, "FFmpeg-" + executionId).start();
        return executionId;
    }
}
