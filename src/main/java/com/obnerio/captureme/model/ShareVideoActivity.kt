/*
 * Plays the captured video in a looping player and hands it to the share flow as Facebook content,
 * an email attachment and a local copy, all taken from CaptureManager.postVideoFilePath. If raw
 * capture input is still present, onCreate waits for FFMpegManager's finished flag before it shows
 * the video; otherwise it shows the video at once. showVideo either restarts when the file is
 * missing or starts playback and restarts the timer. finishInitRecord clears the shared encoder
 * flags, and onDestroy releases the player and resets CaptureManager.
 */
package com.obnerio.captureme.model

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import android.widget.VideoView

import androidx.lifecycle.Observer

import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.obnerio.captureme.R
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.FFMpegManager
import com.obnerio.captureme.utilities.LogManager
import com.obnerio.captureme.utilities.SettingManager

import java.io.File

class ShareVideoActivity : ShareBasedActivity() {
    private var mediaPlayer: MediaPlayer? = null
    private var videoProgressPanel: FrameLayout? = null

    override fun generateFacebookContent(): ShareContent<*, *> {
        val videoUri = Uri.fromFile(File(CaptureManager.postVideoFilePath))

        val video = ShareVideo.Builder().setLocalUrl(videoUri).build()

        return ShareVideoContent.Builder().setVideo(video).build()
    }

    override fun generateEmailAttachment(): File {
        return File(CaptureManager.postVideoFilePath)
    }

    /**
     * Copies the video into SettingManager.localSavePath under its own name, replacing any file
     * already there, and returns the destination path. When the video is already at that
     * destination, the copy is skipped. Any failure, including a null source path, is logged and
     * returned as an empty string rather than thrown.
     */
    override fun localSaveFile(): String {
        try {
            val sourceFile = File(CaptureManager.postVideoFilePath)
            val destFile = File(SettingManager.localSavePath, sourceFile.name)
            if (destFile.absolutePath != sourceFile.absolutePath) {
                sourceFile.copyTo(destFile, overwrite = true)
            }
            return destFile.absolutePath
        } catch (e: Exception) {
            Log.e("ShareVideo", "Failed to local save due to $e.")
            return ""
        }
    }

    override fun getFileName(): String {
        // Throws if no video path has been set, because the non-null assertion has no fallback.
        return CaptureManager.postVideoFilePath!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_video)


        // The timer stays stopped until showVideo has a playable file and calls startTimer.
        stopTimer()

        videoProgressPanel = findViewById(R.id.videoProgressPanel)

        Log.i("ShareVideo init", "Video file:${CaptureManager.postVideoFilePath}")
        // While its raw input is kept, the video is still being encoded: the progress panel shows
        // until FFMpegManager reports the encode finished. A failed encode leaves no video.
        if (CaptureManager.rawImageFile != null || CaptureManager.rawVideoFile != null) {
            // LiveData delivers its current value when this observer becomes active, so an encode
            // that has already finished triggers this block straight away.
            FFMpegManager.isFinished.observe(this, Observer { finished ->
                // isFailed is set after isFinished, in the same message.
                if (finished) videoProgressPanel?.post {
                    // Deleting the failed output sends showVideo down its missing-file branch,
                    // which shows the no-video toast and restarts.
                    if (FFMpegManager.isFailed.value == true) File(CaptureManager.postVideoFilePath).delete()
                    CaptureManager.finishVideoFile()
                    finishInitRecord()
                    showVideo()
                }
            })
        } else {
            showVideo()
        }

        init()
    }

    private fun showVideo() {
        if (!File(CaptureManager.postVideoFilePath).exists()) {
            Log.e("ShareVideo", "Video file doesn't exist.")

            Toast.makeText(this, R.string.no_video, Toast.LENGTH_SHORT).show()

            restart()
        } else {
            Log.e("ShareVideo", "Video file:${CaptureManager.postVideoFilePath}")

            val videoView: VideoView = findViewById(R.id.videoView)
            val placeholderView = findViewById<FrameLayout>(R.id.placeholder)

            videoView.setVideoPath(CaptureManager.postVideoFilePath)
            // The MediaPlayer exists only once preparation completes, so it is kept here for the
            // pause, resume and release calls in the other methods.
            videoView.setOnPreparedListener {
                mediaPlayer = it
                it?.isLooping = true
                it?.setOnInfoListener(object : MediaPlayer.OnInfoListener {
                    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                        // Video start render, dismiss the placeholder now.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            placeholderView.visibility = View.GONE
                            return true
                        }

                        return false
                    }
                })
                it?.start()
            }

            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call a completion listener.
            videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    LogManager.log("Failed to play video, what=[${what}], info=[${extra}]")
                    Log.e("ShareVideo", "Failed to play video, what=[${what}], info=[${extra}]")
                    return true
                }
            })

            mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    LogManager.log("Failed to play video, what=[${what}], info=[${extra}]")
                    Log.e("ShareVideo", "Failed to play video, what=[${what}], info=[${extra}]")
                    return true
                }
            })

            // This inherited flag is set only on this path, so a missing video never marks the
            // content as ready.
            isContentReady = true

            startTimer()

            finishInitRecord()
        }
    }

    /**
     * FFMpegManager's flags are shared state. Resetting them to false stops a later
     * ShareVideoActivity from seeing a stale finished or failed value the moment it subscribes.
     */
    private fun finishInitRecord() {
        videoProgressPanel?.visibility = View.GONE

        FFMpegManager.isFinished.removeObservers(this)
        FFMpegManager.isFinished.value = false
        FFMpegManager.isFailed.removeObservers(this)
        FFMpegManager.isFailed.value = false
    }

    /**
     * Playback pauses while a share action runs and resumes in actionFinished.
     */
    override fun actionTriggered() {
        super.actionTriggered()
        mediaPlayer?.pause()
    }

    override fun actionFinished() {
        super.actionFinished()
        mediaPlayer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Nulling the player after release makes any later pause or start call a no-op.
        mediaPlayer?.release()
        mediaPlayer = null
        CaptureManager.reset()
    }
}
