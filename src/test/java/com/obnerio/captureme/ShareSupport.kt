/*
 * Helpers for the share tests. Two of them prepare the CaptureManager state that each share screen
 * reads and build the intent it starts from. The others click views, check visibility, send touch
 * gestures and read the latest toast on a running activity.
 */
package com.obnerio.captureme

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** What a snapshot leaves for the photo share screen: a white photo of the screen's size. */
fun shareIntent(foreground: String? = null): Intent {
    // The size comes from SettingManager, so its settings must be initialised first, as AppTest
    // does before each test.
    CaptureManager.captureBitmap = Bitmap.createBitmap(SettingManager.resolutionWidth, SettingManager.resolutionHeight,
        Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    return Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java).putExtra("Foreground", foreground)
}

/** What a finished recording leaves for the video share screen: the encoded video in the app's folder. */
fun videoIntent(): Intent {
    // Cleared first so that no photo or path from an earlier capture is left behind.
    CaptureManager.reset()
    // ShareQrCodeTest reads back this "video" text from the server copy.
    CaptureManager.postVideoFilePath = File(SettingManager.rootDirectory, "20250101120000.mp4").apply { writeText("video") }.path
    return Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity::class.java)
}

/**
 * performClick returns true only when a click listener ran, so this fails on a view that has none.
 */
fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

/**
 * Checks only the view's own flag; a visible view inside a hidden parent still counts as shown.
 */
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** One touch event on the activity's window, a finger at each point. */
fun Activity.touch(action: Int, vararg points: Pair<Int, Int>) {
    // Pointer ids follow the order of points: with touch(ACTION_DOWN, 10 to 20) there is one
    // pointer, id 0, at (10, 20).
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first.toFloat(); y = points[it].second.toFloat() } }
    val now = SystemClock.uptimeMillis()
    // The action is passed through unchanged, so callers must encode the pointer index in pointer
    // up or down actions themselves.
    dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0))
}

fun Activity.drag(from: Pair<Int, Int>, to: Pair<Int, Int>) {
    touch(MotionEvent.ACTION_DOWN, from)
    // A single move, so handlers see one jump from the start point to the end point.
    touch(MotionEvent.ACTION_MOVE, to)
    touch(MotionEvent.ACTION_UP, to)
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
