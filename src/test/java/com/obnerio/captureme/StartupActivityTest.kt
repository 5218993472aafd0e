/*
 * Checks that the startup screen reaches its login panel whether the permission request is granted
 * or denied. Also checks that destroying the screen ends the timer thread it started.
 */
package com.obnerio.captureme

import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest : AppTest() {

    @Test
    fun grantedPermissionsShowTheLoginPanel() {
        val activity = launch(StartupActivity::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginPanel).visibility)
    }

    @Test
    fun deniedPermissionsStillReachTheLogin() {
        val activity = launch(StartupActivity::class.java, answer = PackageManager.PERMISSION_DENIED)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginPanel).visibility)
    }

    @Test
    fun destroyedScreenStopsItsHideTimer() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on when given no name, which
        // is what this filter relies on.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val before = timers()
        val controller = Robolectric.buildActivity(StartupActivity::class.java).setup()
        // single() fails if setup started no timer thread, or more than one.
        val timer = (timers() - before).single()
        controller.pause().stop().destroy()
        // Waits at most 5 seconds; a thread still alive after that fails the assert.
        timer.join(5000)
        assertFalse(timer.isAlive)
    }
}
