package com.obnerio.captureme.utilities

import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask

abstract class FullscreenActivity : AppCompatActivity() {

    private var isFullscreen: Boolean = false

    // Cancelled at onDestroy, so its thread does not outlive the activity.
    private val hideTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first entry is the primary external storage directory. SettingManager is initialised
        // with it before any other setup runs.
        val rootPath: String =  ContextCompat.getExternalFilesDirs(this, null).first().absolutePath
        SettingManager.init(rootPath, this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // hide() resets this to false, so toggle() hides only while something has set it back to
        // true.
        isFullscreen = true
        // Periodically hide the system UI again
        hideTimer.scheduleAtFixedRate(object: TimerTask() {
            override fun run() {
                // Fires immediately, then every 5000 ms, so the bars are hidden again even if they
                // were shown in the meantime. The timer runs on its own thread, and the action bar
                // may only be touched on the main thread.
                runOnUiThread { hide() }
            }
        },0, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        hideTimer.cancel()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Hides the UI 100 ms after creation, once the layout is in place.
        delayedHide(UI_ANIMATION_DELAY)
    }

    private fun toggle() {
        if (isFullscreen) {
            hide()
        }
    }

    private fun hide() {
        supportActionBar?.hide()
        isFullscreen = false

        // The action bar goes first. The status and navigation bars follow UI_ANIMATION_DELAY (100
        // ms) later.
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    @Suppress("InlinedApi")
    private val hidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    // With sticky immersive mode, a swipe shows the bars only briefly, and the
                    // system hides them again by itself.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.setOnSystemUiVisibilityChangeListener { }
    }


    private val hideRunnable = Runnable { hide() }

    private val hideHandler = Handler()

    private fun delayedHide(delayMillis: Int) {
        // Removing the pending hide first means repeated calls restart the countdown instead of
        // queuing several hides.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    private val delayHideTouchListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (AUTO_HIDE) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS)
                }
            }
            // Reports a click on release, so click handling and accessibility still work on the
            // touched view.
            MotionEvent.ACTION_UP -> v.performClick()
            else -> {
            }
        }
        // Returning false leaves the touch unconsumed, so the view's own handlers still receive
        // it.
        false
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private const val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 1000

        /**
         * Delay in milliseconds before the status and navigation bar are hidden.
         */
        private const val UI_ANIMATION_DELAY = 100
    }

}
