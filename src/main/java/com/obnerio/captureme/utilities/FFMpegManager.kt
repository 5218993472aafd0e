/*
 * Builds mobile-ffmpeg argument lists that scale a raw recording to 1080x1920 or 1920x1080 by
 * SettingManager.isPortrait, optionally mirror it, optionally centre a still or GIF overlay on it,
 * and encode five seconds with libx264. Requests arrive on the main thread, which clears
 * isFinished and posts the job to a dedicated HandlerThread; there the arguments are built and
 * handed to FFmpeg.executeAsync. Its completion callback posts back to the main thread, setting
 * isFinished true and isFailed from the return code. Observers should read isFailed only after
 * isFinished turns true, because every request writes both fields.
 */
package com.obnerio.captureme.utilities

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg

import java.io.File

object FFMpegManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The worker handler and thread are created in init. After stopThread they are null, and the
     * ?.post in each request then silently drops the job.
     */
    private var FFMpegHandler: Handler? = null
    private var FFMpegHandlerThread: HandlerThread? = null

    val isFinished = MutableLiveData<Boolean>()
    val isFailed = MutableLiveData<Boolean>()

    /**
     * Runs on first access to the object, so the worker thread exists before any request can post.
     */
    init {
        startThread()
    }

    /**
     * Must be called on the main thread because it assigns isFinished.value directly.
     */
    fun requestMakeVideo(rawFile: File, overlayPath: String?, outputPath: String, context: Context, isFlip: Boolean) {
        isFinished.value = false
        FFMpegHandler?.post {
            makeVideo(rawFile, overlayPath, outputPath, context, isFlip)
        }
    }

    private fun makeVideo(rawFile: File, overlayPath: String?, outputPath: String, context: Context, isFlip: Boolean) {
        val parameters = generateParameters(rawFile, overlayPath, outputPath, isFlip)
        Log.d("FFMPEG", "requestMakeVideo | ${parameters.joinToString(" ")}")

        // The result is posted through mainHandler so the LiveData writes happen on the main
        // thread, whatever thread delivers the callback.
        FFmpeg.executeAsync(parameters) { _, rc ->
            when (rc) {
                Config.RETURN_CODE_SUCCESS -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                // A cancelled run is reported as finished and not failed, the same as a success.
                Config.RETURN_CODE_CANCEL -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                else -> {
                    // Any other return code marks the job as failed.
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = true
                    }
                }
            }
        }
    }

    /**
     * Example, portrait with flip and no overlay: -i raw -filter_complex
     * [0:v]scale=1080:1920,hflip[o0] -map [o0] -preset ultrafast -aspect 1080:1920 -c:v libx264
     * -c:a copy -t 5 out -y.
     */
    private fun generateParameters(rawFile: File, overlayPath: String?, outputPath: String, isFlip: Boolean): Array<String> {
        val parameter = mutableListOf("-i", rawFile.absolutePath)

        // The raw recording is input 0 and the overlay is input 1; the filter graphs refer to them
        // as [0:v] and [1:v].
        if (!overlayPath.isNullOrEmpty()) {
            parameter.add("-i")
            parameter.add(overlayPath)
        }

        addFilterGraphString(overlayPath, parameter, isFlip)

        // Fast Encoding
        parameter.add("-preset")
        parameter.add("ultrafast")

        // Aspect ratio
        parameter.add("-aspect")
        // This must agree with the scale chosen in the filter graph. Both read
        // SettingManager.isPortrait separately.
        if (SettingManager.isPortrait) {
            parameter.add("1080:1920")
        } else {
            parameter.add("1920:1080")
        }

        // Codec
        parameter.add("-c:v")
        parameter.add("libx264")
        parameter.add("-c:a")
        parameter.add("copy")

        // Duration
        parameter.add("-t")
        // Caps the output at five seconds of the input.
        parameter.add("5")

        // Output
        parameter.add(outputPath)
        // Lets ffmpeg overwrite an existing file at outputPath.
        parameter.add("-y")
        return parameter.toTypedArray()
    }

    /**
     * Without an overlay, the graph is one chain labelled o0, and that label is mapped as the
     * output video. With an overlay, the graph ends in o1, and o1 is mapped instead.
     */
    private fun addFilterGraphString(overlayPath: String?, parameterList: MutableList<String>, isFlip: Boolean) {
        if (overlayPath.isNullOrEmpty()) {
            parameterList.add("-filter_complex")
            var baseFilter = "[0:v]"
            if (SettingManager.isPortrait) {
                baseFilter += "scale=1080:1920"
            } else {
                baseFilter += "scale=1920:1080"
            }
            if (isFlip) {
                baseFilter += ",hflip"
            }
            baseFilter += "[o0]"

            parameterList.add(baseFilter)
            parameterList.add("-map")
            parameterList.add("[o0]")
        } else {
            parameterList.add("-filter_complex")
            // The extension check ignores case, so .GIF also takes the looping path.
            parameterList.add(getFilterGraphString(isFlip, overlayPath.toLowerCase().endsWith(".gif")))
            parameterList.add("-map")
            parameterList.add("[o1]")
        }
    }

    /**
     * Example, portrait with flip and a GIF:
     * [0:v]scale=1080:1920,hflip[o0];[1:v]scale=1080:-1[s0];[s0]loop=loop=-1:size=300:start=0[s1];[o0][s1]overlay=...[o1].
     * The overlay is scaled to the frame width, and -1 keeps its aspect ratio.
     */
    private fun getFilterGraphString(isFlip: Boolean, isAnimation: Boolean) : String {
        var filterGraphString = ""
        Log.d("FFMPEG", "Setting Portrait=${SettingManager.isPortrait}")

        filterGraphString += "[0:v]"
        if (SettingManager.isPortrait) {
            filterGraphString += "scale=1080:1920"
        } else {
            filterGraphString += "scale=1920:1080"
        }

        if (isFlip) {
            filterGraphString += ",hflip"
        }
        filterGraphString += "[o0];"

        if (SettingManager.isPortrait) {
            filterGraphString += "[1:v]scale=1080:-1[s0];"
        } else {
            filterGraphString += "[1:v]scale=1920:-1[s0];"
        }

        if (isAnimation) {
            // loop=-1 repeats the first 300 frames of the GIF without end, so the animation keeps
            // playing over the whole video.
            filterGraphString += "[s0]loop=loop=-1:size=300:start=0[s1];"
            // The overlay's top-left corner sits at half the free space on each axis: a 1080x600
            // overlay on a 1080x1920 frame lands at x=0, y=660.
            filterGraphString += "[o0][s1]overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2[o1]"
        } else {
            filterGraphString += "[o0][s0]overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2[o1]"
        }

        return filterGraphString
    }

    private fun startThread() {
        FFMpegHandlerThread = HandlerThread("FFMPegThread")
        FFMpegHandlerThread?.start()
        // The looper exists once start() has returned, so the handler is built after that call.
        FFMpegHandler = Handler(FFMpegHandlerThread!!.looper)
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops. Later requests
     * are dropped because the handler becomes null.
     */
    private fun stopThread() {
        FFMpegHandlerThread?.quitSafely()
        FFMpegHandlerThread = null
        FFMpegHandler = null
    }

    /**
     * Has the same main-thread requirement and result reporting as requestMakeVideo, but the job
     * it posts is makeTestVideo.
     */
    fun requestMakeTestVideo(rawFile: File, overlayFile: File, outputPath: String, context: Context) {
        isFinished.value = false
        FFMpegHandler?.post {
            makeTestVideo(rawFile, overlayFile, outputPath, context)
        }
    }

    /**
     * -stream_loop -1 repeats the input without end, so -t 5 is what stops the output. With no
     * filter, the input resolution is kept. Example: -stream_loop -1 -i raw -preset ultrafast -c:v
     * libx264 -c:a copy -t 5 out -y.
     */
    private fun generateTestParameters(rawFile: File, outputPath: String): Array<String> {
        val parameter = mutableListOf<String>()

        parameter.add("-stream_loop")
        parameter.add("-1")

        parameter.add("-i")
        parameter.add(rawFile.absolutePath)

        // Fast Encoding
        parameter.add("-preset")
        parameter.add("ultrafast")

        // Codec
        parameter.add("-c:v")
        parameter.add("libx264")
        parameter.add("-c:a")
        parameter.add("copy")

        // Duration
        parameter.add("-t")
        parameter.add("5")

        // Output
        parameter.add(outputPath)
        parameter.add("-y")
        return parameter.toTypedArray()
    }

    /**
     * Works like generateTestParameters but adds overlayFile as input 1, which
     * addTestFilterGraphString builds into the graph with isFlip false.
     */
    private fun generateTestParameters2(rawFile: File, overlayFile: File, outputPath: String): Array<String> {
        val parameter = mutableListOf<String>()

        parameter.add("-stream_loop")
        parameter.add("-1")

        parameter.add("-i")
        parameter.add(rawFile.absolutePath)

        parameter.add("-i")
        parameter.add(overlayFile.absolutePath)
        val filePathList = arrayOf(overlayFile.absolutePath)

        addTestFilterGraphString(filePathList, parameter, false)
        parameter.add("-preset")
        parameter.add("ultrafast")

        // Codec
        parameter.add("-c:v")
        parameter.add("libx264")
        parameter.add("-c:a")
        parameter.add("copy")

        // Duration
        parameter.add("-t")
        parameter.add("5")

        // Output
        parameter.add(outputPath)
        parameter.add("-y")
        return parameter.toTypedArray()
    }

    /**
     * With no overlay, a flip adds a bare hflip filter and nothing else. Otherwise the graph ends
     * in label o1, which is mapped as the output video.
     */
    private fun addTestFilterGraphString(overlayPath: Array<String>?, parameterList: MutableList<String>, isFlip: Boolean) {
        if (overlayPath.isNullOrEmpty()) {
            if (isFlip) {
                parameterList.add("-filter_complex")
                parameterList.add("hflip")
            }
        } else {
            parameterList.add("-filter_complex")
            val builder = StringBuilder()

            if (isFlip) {
                builder.append("[1:v]hflip[o1];")
                var overlayCount = 1
                for (overlayImage in overlayPath) {
                    if (SettingManager.isPortrait) {
                        builder.append("[${overlayCount}:v]scale=1080:-1[s$overlayCount];")
                    } else {
                        builder.append("[${overlayCount}:v]scale=1920:-1[s$overlayCount];")
                    }

                    val nOverlayCount = overlayCount + 1
                    builder.append("[o${overlayCount - 1}][s$overlayCount]overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2[o$overlayCount]")

                    if (overlayCount - 1 < overlayPath.size - 1) {
                        builder.append(";")
                    }

                    parameterList.add(builder.toString())
                    overlayCount = nOverlayCount
                }
            } else {
                // For a single overlay, as generateTestParameters2 passes, this yields
                // [1:v]scale=1080:-1[s0];[s0]loop=loop=-1:size=300:start=0[s1];[0:v][s1]overlay=...[o1]
                // in portrait, without scaling or flipping the base video.
                var overlayCount = 0
                for (overlayImage in overlayPath) {
                    if (SettingManager.isPortrait) {
                        builder.append("[1:v]scale=1080:-1[s0];")
                    } else {
                        builder.append("[1:v]scale=1920:-1[s0];")
                    }

                    builder.append("[s0]loop=loop=-1:size=300:start=0[s1];")
                    builder.append("[0:v][s1]overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2[o1]")
                    // The separator is skipped after the last overlay, so the graph does not end
                    // in a semicolon.
                    if (overlayCount < overlayPath.size - 1) {
                        builder.append(";")
                    }
                    overlayCount++

                    parameterList.add(builder.toString())
                }
            }
            parameterList.add("-map")
            parameterList.add("[o1]")
        }
    }

    /**
     * Runs the looped-input re-encode from generateTestParameters and reports the result through
     * the same LiveData as makeVideo.
     */
    private fun makeTestVideo(rawFile: File, overlayFile: File, outputPath: String, context: Context) {
        val parameters = generateTestParameters(rawFile, outputPath)
        Log.d("FFMPEG", "requestMakeVideo | ${parameters.joinToString(" ")}")

        FFmpeg.executeAsync(parameters) { _, rc ->
            when (rc) {
                Config.RETURN_CODE_SUCCESS -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                Config.RETURN_CODE_CANCEL -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                else -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = true
                    }
                }
            }
        }
    }

    /**
     * Runs the overlay test arguments from generateTestParameters2 with the same result handling.
     */
    private fun makeTestVideo2(rawFile: File, overlayFile: File, outputPath: String, context: Context) {
        val parameters = generateTestParameters2(rawFile, overlayFile, outputPath)
        Log.d("FFMPEG", "requestMakeVideo | ${parameters.joinToString(" ")}")

        FFmpeg.executeAsync(parameters) { _, rc ->
            when (rc) {
                Config.RETURN_CODE_SUCCESS -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                Config.RETURN_CODE_CANCEL -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = false
                    }
                }
                else -> {
                    mainHandler.post {
                        isFinished.value = true
                        isFailed.value = true
                    }
                }
            }
        }
    }
}
