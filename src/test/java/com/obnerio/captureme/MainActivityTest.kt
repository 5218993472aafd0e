/*
 * Robolectric tests of MainActivity from camera start-up to the share screens. The device's side
 * is played by hand. JpegImageReader makes every frame a red 64×48 JPEG, and startCamera grants
 * permissions, adds one back camera when asked and fires the preview's surface-available callback.
 * Helpers use reflection on CameraCenter's private fields to run its camera thread and to fire the
 * reader's image listener or the recorder's info listener. Snapshots and recordings then go
 * through the countdown, CaptureManager and FFMpegManager to ShareActivity or ShareVideoActivity.
 * The tests check what each screen shows, the foreground path passed in the intent and the files
 * written.
 */
package com.obnerio.captureme

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TabHost
import android.widget.TextView
import android.widget.VideoView
import com.obnerio.captureme.model.CameraCenter
import com.obnerio.captureme.model.CameraPreview
import com.obnerio.captureme.model.ClickableImageVIew
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.FFMpegManager
import com.obnerio.captureme.utilities.FlowLayout
import com.obnerio.captureme.utilities.SettingManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The device's part of a snapshot: the ImageReader hands out the JPEG frame the camera took. */
@Implements(ImageReader::class)
class JpegImageReader : ShadowImageReader() {
    /**
     * Replaces acquireNextImage so the app reads real JPEG bytes: one plane whose buffer wraps a
     * compressed 64×48 red bitmap, matching the reported width and height.
     */
    @Implementation
    protected fun acquireNextImage(): Image = object : Image() {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        override fun getFormat() = android.graphics.ImageFormat.JPEG
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegImageReader::class])
class MainActivityTest : AppTest() {

    /**
     * Reads a private field by reflection; the cast is unchecked, so a wrong type only fails where
     * the value is used.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** Past the licence, with the permissions the login screen asked for, and with or without a camera. */
    private fun startCamera(withCamera: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (withCamera) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        }
        val activity = launch(MainActivity::class.java)
        if (withCamera) {
            // The device's part: the preview surface becomes available, at the view's size.
            val preview = activity.findViewById<CameraPreview>(R.id.camera_preview)
            // Calls the listener set on the preview directly, with a new SurfaceTexture at the
            // view's laid-out size.
            preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), preview.width, preview.height)
            idle()
        }
        return activity
    }

    private fun cameraIdle(activity: MainActivity) =
        shadowOf(field<Handler>(activity.cameraCenter!!, "cameraHandler").looper).idle()

    /** Runs a countdown as the clock goes on and gives the digits it showed. */
    private fun countdown(view: TextView, seconds: Long): List<String> {
        val digits = mutableListOf<String>()
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text is skipped, so clearing the view between or after the digits adds
                // nothing to the list.
                if (!s.isNullOrEmpty()) digits.add(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // A real device takes a moment before the first tick.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // Advances the clock by the given seconds and runs what falls due, so seven seconds cover
        // the whole 5-to-1 count and what follows it.
        idle(Duration.ofSeconds(seconds))
        return digits
    }

    private fun chooseForeground(activity: MainActivity, panel: Int, index: Int): String? {
        activity.findViewById<ImageButton>(R.id.foregroundButton).performClick()
        val item = activity.findViewById<FlowLayout>(panel).getChildAt(index) as ClickableImageVIew
        item.performClick()
        // Null when the chosen entry is the clear one.
        return item.imagePath
    }

    private fun snapshot(activity: MainActivity): List<String> {
        activity.findViewById<ImageButton>(R.id.snapshotButton).performClick()
        val digits = countdown(activity.findViewById(R.id.captureCountdownTextView), 7)
        cameraIdle(activity)
        val reader = field<ImageReader>(activity.cameraCenter!!, "imageReader")
        // The listener is read from ImageReader's mListener field and called by hand, which makes
        // the app read the JPEG from JpegImageReader.
        field<ImageReader.OnImageAvailableListener>(reader, "mListener").onImageAvailable(reader)
        idle()
        return digits
    }

    private fun waitForVideo(activity: ShareVideoActivity): String {
        // Returns once the VideoView has a path, and the progress panel must be hidden by then.
        waitFor(60) { shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.videoProgressPanel).visibility)
        return shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath
    }

    @Test
    fun cameraReadyShowsTheControlsAndAReconnectKeepsTheNewCamera() {
        val activity = startCamera()
        for (id in listOf(R.id.snapshotButton, R.id.recordButton, R.id.foregroundButton)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        val center = activity.cameraCenter!!
        // The JPEG reader takes the camera's size, not the view's.
        assertEquals(listOf(1920, 1080), field<ImageReader>(center, "imageReader").run { listOf(width, height) })
        // The camera drops and is opened again; on a device the old one's close notice can come after that.
        val old = center.cameraDevice!!
        // CameraStateCallback is an inner class, so a new instance acts on center. The disconnect
        // makes it open the camera again on the camera thread, hence cameraIdle between the idles.
        center.CameraStateCallback().onDisconnected(old)
        idle()
        cameraIdle(activity)
        idle()
        val reopened = center.cameraDevice!!
        // The old device's late close must not clear cameraDevice, which now holds the reopened
        // one.
        center.CameraStateCallback().onClosed(old)
        idle()
        assertSame(reopened, center.cameraDevice)
    }

    @Test
    fun noCameraShowsTheHintInsteadOfThePreview() {
        val activity = startCamera(withCamera = false)
        assertEquals(activity.getString(R.string.no_camera), activity.findViewById<TextView>(R.id.hintTextView).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.camera_preview).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.snapshotButton).visibility)
    }

    @Test
    fun recordDisabledKeepsTheRecordButtonHidden() {
        // Set before the screen starts so the camera start-up sees it.
        SettingManager.canRecord = false
        assertEquals(View.GONE, startCamera().findViewById<View>(R.id.recordButton).visibility)
    }

    @Test
    fun foregroundChooserListsBothFoldersAndKeepsOneChoice() {
        val activity = startCamera()
        activity.findViewById<ImageButton>(R.id.foregroundButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<TabHost>(R.id.foregroundTab).visibility)
        val pictures = activity.findViewById<FlowLayout>(R.id.foregroundPicturePanel)
        val animations = activity.findViewById<FlowLayout>(R.id.foregroundAnimationPanel)
        // The "clear" entry first, then one entry a file.
        assertEquals(13, pictures.childCount)
        assertEquals(10, animations.childCount)
        assertNull((pictures.getChildAt(0) as ClickableImageVIew).imagePath)

        val picture = chooseForeground(activity, R.id.foregroundPicturePanel, 1)
        assertTrue(picture!!.endsWith(".png"))
        assertEquals(picture, activity.foregroundPicturePath)
        // Choosing an entry also closes the chooser.
        assertEquals(View.GONE, activity.findViewById<TabHost>(R.id.foregroundTab).visibility)

        val animation = chooseForeground(activity, R.id.foregroundAnimationPanel, 1)
        assertEquals(animation, activity.foregroundAnimationPath)
        // Choosing an animation clears the picture choice, so only one foreground is kept at a
        // time.
        assertNull(activity.foregroundPicturePath)

        // Index 0 is the clear entry, which drops the animation choice too.
        chooseForeground(activity, R.id.foregroundAnimationPanel, 0)
        assertNull(activity.foregroundAnimationPath)
    }

    @Test
    fun missingOrUnlistableForegroundFolders() {
        // With the picture folder missing, the hint shows no_foreground_picture.
        SettingManager.foregroundPicPath = "/nonexistent"
        // A folder that exists but cannot be listed leaves just the "clear" entry.
        SettingManager.foregroundAniPath = File(SettingManager.foregroundAniPath).apply { deleteRecursively(); writeText("") }.path
        val activity = startCamera()
        activity.findViewById<ImageButton>(R.id.foregroundButton).performClick()
        val hint = activity.findViewById<TextView>(R.id.foregroundHintTextView)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(activity.getString(R.string.no_foreground_picture), hint.text.toString())
        assertEquals(1, activity.findViewById<FlowLayout>(R.id.foregroundAnimationPanel).childCount)
    }

    @Test
    fun deniedOrInterruptedCameraPermissionIsNotAskedAgain() {
        val activity = launch(MainActivity::class.java, answer = PackageManager.PERMISSION_DENIED)
        val asked = shadowOf(activity).lastRequestedPermission
        // An empty result array, as when the request is interrupted, must not lead to a new
        // request, so the last request stays the same object.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(0))
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun snapshotCountsDownAndSharesThePhotoWithTheForeground() {
        // Set to true first, to show that a snapshot resets fromAi.
        fromAi = true
        val activity = startCamera()
        val picture = chooseForeground(activity, R.id.foregroundPicturePanel, 1)

        assertEquals(listOf("5", "4", "3", "2", "1"), snapshot(activity))

        assertFalse(fromAi)
        // JpegImageReader's frame is 64×48, while the captured bitmap comes out 48 wide.
        assertEquals(48, CaptureManager.captureBitmap!!.width)
        val share = launchNext(activity) as ShareActivity
        assertEquals(picture, share.intent.getStringExtra("Foreground"))
    }

    @Test
    fun readySignalWithoutAPhotoGivesTheControlsBack() {
        val activity = startCamera()
        activity.findViewById<ImageButton>(R.id.snapshotButton).performClick()
        countdown(activity.findViewById(R.id.captureCountdownTextView), 7)
        // Marks the capture ready without any image having been delivered: the controls must come
        // back, and the screen must stop observing isReady.
        CaptureManager.isReady.value = true
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainControlPanel).visibility)
        assertFalse(CaptureManager.isReady.hasObservers())
    }

    @Test
    fun snapshotWithAnimationIsEncodedAndPlayed() {
        val activity = startCamera()
        val animation = chooseForeground(activity, R.id.foregroundAnimationPanel, 1)
        snapshot(activity)

        val share = launchNext(activity) as ShareVideoActivity
        assertEquals(animation, share.intent.getStringExtra("Foreground"))
        val video = waitForVideo(share)
        assertTrue(File(video).length() > 0)
        // rawImageFile is cleared once the encode is done.
        assertNull(CaptureManager.rawImageFile)
    }

    @Test
    fun failedEncodeShowsNoVideoAndRestarts() {
        val activity = startCamera()
        // Overwrites the chosen GIF with text so the encode fails.
        File(chooseForeground(activity, R.id.foregroundAnimationPanel, 1)!!).writeText("not a gif")
        snapshot(activity)

        val share = launchNext(activity) as ShareVideoActivity
        waitFor(60) { ShadowToast.getTextOfLatestToast() == share.getString(R.string.no_video) }
        // After the no_video toast, the share screen goes back to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
    }

    @Test
    fun encodeAfterAFailedOneIsReportedAsItsOwnResult() {
        val app = RuntimeEnvironment.getApplication()
        CaptureManager.captureBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // createAnimatedImageFile sets rawImageFile, which is the good input for the second round.
        assertTrue(CaptureManager.createAnimatedImageFile(app.filesDir.path))
        // A missing input must fail first and the real file must then succeed, so the first run's
        // isFailed must not carry over.
        for ((raw, failed) in listOf(File(app.filesDir, "missing.jpg") to true, CaptureManager.rawImageFile!! to false)) {
            FFMpegManager.requestMakeVideo(raw, null, File(app.filesDir, "out.mp4").path, app, false)
            waitFor(60) { FFMpegManager.isFinished.value == true }
            assertEquals(failed, FFMpegManager.isFailed.value)
        }
    }

    private fun record(activity: MainActivity, writeRawVideo: Boolean) {
        activity.findViewById<ImageButton>(R.id.recordButton).performClick()
        cameraIdle(activity)
        countdown(activity.findViewById(R.id.captureCountdownTextView), 7)
        assertEquals(View.VISIBLE, activity.findViewById<FrameLayout>(R.id.recordHintPanel).visibility)
        // The device's part: the recorder writes its file and reports its maximum duration.
        val recorder = field<MediaRecorder>(activity.cameraCenter!!, "mediaRecorder")
        // The output path the app gave the recorder, read back from its shadow.
        val raw = File(shadowOf(recorder).outputPath)
        if (writeRawVideo) {
            // Needs ffmpeg on the test machine: a one-second 320×240 test pattern at 10 frames per
            // second is written as the recording.
            val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1", raw.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            assertEquals(0, ffmpeg.waitFor())
        } else {
            // Leaves no file, as when the recorder wrote nothing.
            raw.delete()
        }
        // Reporting the maximum duration reached is what ends the recording here.
        shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        idle()
    }

    @Test
    fun recordingIsEncodedWithTheForegroundAndPlayed() {
        val activity = startCamera()
        val picture = chooseForeground(activity, R.id.foregroundPicturePanel, 1)
        record(activity, writeRawVideo = true)

        val share = launchNext(activity) as ShareVideoActivity
        assertEquals(picture, share.intent.getStringExtra("Foreground"))
        // The video played is the one at CaptureManager.postVideoFilePath.
        assertEquals(CaptureManager.postVideoFilePath, waitForVideo(share))
        // The camera screen has its controls back behind the share screen.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainControlPanel).visibility)
    }

    @Test
    fun missingRawVideoShowsNoVideoAndBringsTheControlsBack() {
        val activity = startCamera()
        record(activity, writeRawVideo = false)
        assertEquals(activity.getString(R.string.no_video), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainControlPanel).visibility)
        // Without a video, no share screen is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
