package com.obnerio.captureme

import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
}
