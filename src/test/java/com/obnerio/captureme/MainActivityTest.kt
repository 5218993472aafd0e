package com.obnerio.captureme

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import com.obnerio.captureme.model.CameraPreview
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /** Past the licence, with the permissions the login screen asked for, and one back camera. */
    private fun startCamera(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val activity = launch(MainActivity::class.java)
        // The device's part: the preview surface becomes available.
        val preview = activity.findViewById<CameraPreview>(R.id.camera_preview)
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1920, 1080)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun cameraReadyShowsTheControls() {
        val activity = startCamera()
        for (id in listOf(R.id.snapshotButton, R.id.recordButton, R.id.foregroundButton)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }
}
