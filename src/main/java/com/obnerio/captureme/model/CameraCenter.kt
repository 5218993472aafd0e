/*
 * Drives a camera2 camera for a preview view, still JPEG snapshots and MP4 video recording.
 * create() starts a background handler thread, then startPreview() picks a camera and opens it.
 * The device callback installs a view transform and a texture listener whose surface, together
 * with a JPEG ImageReader, forms a capture session that resumePreview() keeps repeating.
 * snapshot() sends a one-shot still request on that session, and the reader hands the image to
 * CaptureManager. record() replaces it with a second session that feeds a MediaRecorder,
 * startRecord() starts encoding, and each session's setup closes the other. Device, session and
 * surface fields are shared between the main thread and the camera thread, and a disconnect or
 * error closes everything and reopens.
 */
package com.obnerio.captureme.model

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView

import androidx.lifecycle.MutableLiveData

import com.obnerio.captureme.MainActivity
import com.obnerio.captureme.R
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.LogManager
import com.obnerio.captureme.utilities.SettingManager

import java.io.File
import java.io.IOException

/**
 * Holds one camera device at a time and reports readiness and message string ids through LiveData.
 * startPreview, resumePreview and snapshot catch and log their exceptions, while record() and
 * startRecord() let them reach the caller.
 */
class CameraCenter (
    private val cameraPreview: CameraPreview,
    private val cameraManager: CameraManager,
    private val deviceOrientationListener: MainActivity.DeviceOrientationListener
) {

    /**
     * Created by create() and quit by destroy(); while it is null, snapshot() does nothing and
     * openCamera and the session calls are handed a null handler.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null

    /**
     * Default id used until startPreview chooses one from the settings or from getDefaultCamera.
     */
    private var cameraId: String = "0"
    /**
     * Non-null once a camera has been chosen; startPreview treats null after selection as no
     * camera present, and getOptimalSize reads stream sizes from it.
     */
    private var cameraCharacteristics: CameraCharacteristics? = null
    internal var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Preview and recording run in different sessions; resumePreview and resumeRecord each close
     * the other one.
     */
    private var cameraRecordSession: CameraCaptureSession? = null
    /**
     * True for a front lens and inverted when SettingManager.isSnapshotFlip is set, so a front
     * camera with that setting on gives false. It is passed with each captured image to
     * CaptureManager.
     */
    var isSnapshotFlip: Boolean = false

    internal var previewTextureListener: TextureView.SurfaceTextureListener? = null
    internal var recordPreviewTextureListener: TextureView.SurfaceTextureListener? = null
    private var previewSurfaceTexture: SurfaceTexture? = null
    private var previewSurface: Surface? = null
    private var imageReader: ImageReader? = null
    private var imageSurface: Surface? = null
    private var recordPreviewSurfaceTexture: SurfaceTexture? = null
    private var recordPreviewSurface: Surface? = null
    private var recordFile: File? = null
    private var mediaRecorder: MediaRecorder? = null

    /**
     * LiveData setValue must run on the main thread, so resumeRecord, which runs on the camera
     * thread, posts its write, while resumePreview and the session failure callback reach these
     * through mainHandler.
     */
    internal val isReadyToRecord: MutableLiveData<Boolean> = MutableLiveData()
    internal val isReady: MutableLiveData<Boolean> = MutableLiveData()
    internal val message: MutableLiveData<Int> = MutableLiveData()
    /**
     * Degrees added to SettingManager.snapshotOrientation for the next captured image; snapshot
     * sets it and the image callback resets it to 0.
     */
    private var lastCaptureOrientation: Int = 0
    internal val mediaActionSound: MediaActionSound = MediaActionSound()

    /**
     * Guards startPreview against opening a second device; set once openCamera has been called and
     * cleared by closeCamera.
     */
    private var isStarted = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Must run before startPreview or snapshot so that camera callbacks and posted capture work
     * get a looper off the main thread.
     */
    private fun startCameraThread() {
        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread!!.looper)
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops; nulling the
     * handler turns later snapshot() calls into no-ops.
     */
    private fun stopCameraThread() {
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
    }

    @Throws(CameraAccessException::class)
    private fun getDefaultCamera() {
        // Takes the first id whose characteristics are non-null and stops. With an empty list the
        // fields stay as they were, so a fresh instance keeps null characteristics and
        // startPreview reports no camera.
        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            if (characteristics != null) {
                cameraId = id
                cameraCharacteristics = characteristics
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                isSnapshotFlip = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                if (SettingManager.isSnapshotFlip) {
                    isSnapshotFlip = !isSnapshotFlip
                }
                Log.i("Camera", "Default camera[$cameraId] is selected.")
                break
            }
        }
    }


    internal fun startPreview() {
        if (!isStarted) {
            try {
                message.value = -1
                // A saved id is used only while the manager still lists it; otherwise, or with no
                // saved id, the default camera is chosen.
                if (!SettingManager.cameraId.isNullOrEmpty()) {
                    val cameraIdList = cameraManager.cameraIdList
                    if (cameraIdList.contains(SettingManager.cameraId)) {
                        cameraId = SettingManager.cameraId
                        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                        val facing = cameraCharacteristics!!.get(CameraCharacteristics.LENS_FACING)
                        isSnapshotFlip = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                        if (SettingManager.isSnapshotFlip) {
                            isSnapshotFlip = !isSnapshotFlip
                        }
                    } else {
                        getDefaultCamera()
                    }
                } else {
                    getDefaultCamera()
                }
                if (cameraCharacteristics == null) {
                    message.value = R.string.no_camera
                } else {
                    // Device callbacks arrive on the camera thread. isStarted is set only after
                    // openCamera returns, so a thrown exception leaves it false and a later call
                    // can try again.
                    cameraManager.openCamera(cameraId, CameraStateCallback(), cameraHandler)
                    isStarted = true
                }
            } catch (e: Exception) {
                Log.e("Camera", "Failed to start camera due to $e")
                LogManager.log("Camera: Failed to start camera due to $e")
            }
        }
    }
    /**
     * Runs from SessionStateCallback.onConfigured once the preview session exists. Closing the
     * record session first means that only the preview session keeps streaming.
     */
    internal fun resumePreview() {
        try {
            closeRecordSession()
            val previewRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder?.addTarget(previewSurface!!)
            cameraCaptureSession?.setRepeatingRequest(
                previewRequestBuilder?.build()!!,
                PreviewImageCallback(),
                mainHandler
            )
            // In the session path this runs on the main thread, because the session callback was
            // registered with mainHandler.
            isReady.value = true
        } catch (e: Exception) {
            Log.e("Camera", "Failed to resume preview due to $e")
            LogManager.log("Camera: Failed to resume preview due to $e")
        }
    }

    // Capture image
    internal fun snapshot() {
        // Without the camera thread the request is dropped without any message.
        if (cameraHandler != null) {
            cameraHandler!!.post {
                try {
                    val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    // Both surfaces are outputs of the preview session. While recording,
                    // cameraCaptureSession is null and the capture call is skipped.
                    captureBuilder?.addTarget(previewSurface!!)
                    captureBuilder?.addTarget(imageSurface!!)
                    // Portrait mode adds 90 degrees, and the image callback sums this with
                    // snapshotOrientation; portrait with a setting of 180 gives 270.
                    lastCaptureOrientation = if (SettingManager.isPortrait) {
                        90
                    } else {
                        0
                    }
                    cameraCaptureSession?.capture(
                        captureBuilder?.build()!!,
                        CaptureImageCallback(),
                        cameraHandler
                    )
                } catch (e: Exception) {
                    Log.e("Camera", "Failed to snapshot due to $e")
                    LogManager.log("Camera: Failed to snapshot due to $e")
                }
            }
        }
    }

    // Record video in this phase
    @Throws(CameraAccessException::class, IOException::class)
    internal fun record() {
        // The recorder must be prepared before its surface is requested. Creating this session
        // replaces the preview session on the device, and RecordSessionStateCallback then runs
        // resumeRecord on the camera thread.
        setupMediaRecorder()
        cameraDevice?.createCaptureSession(
            listOf(
                previewSurface,
                mediaRecorder?.surface
            ), RecordSessionStateCallback(), cameraHandler
        )
    }

    @Throws(IOException::class)
    private fun setupMediaRecorder() {
        // MediaRecorder calls follow its required order: sources, then output format, then file,
        // sizes, rates and encoders, with prepare last. Moving a setter across that order makes it
        // throw IllegalStateException.
        val recorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // Kept in recordFile so that the max-duration listener can hand the finished file to
        // CaptureManager.
        recordFile = CaptureManager.createRawVideoFile(SettingManager.rootDirectory)
        recorder.setOutputFile(recordFile?.absolutePath)
        val profileId = getCamcorderProfileId()
        val camcorderProfile =
            if (profileId != -1) {
                CamcorderProfile.get(profileId)
            } else {
                null
            }
        // Without a 1080p profile, fixed values give a 1920x1080 stream at 30 fps and 12 Mbit/s,
        // with audio at 96 kbit/s sampled at 32 kHz.
        if (camcorderProfile == null) {
            Log.d("Camera", "No Profile!!!")
            recorder.setVideoFrameRate(30)
            recorder.setVideoSize(1920, 1080)
            recorder.setVideoEncodingBitRate(12000000)
            recorder.setAudioEncodingBitRate(96000)
            recorder.setAudioSamplingRate(32000)
        } else {
            Log.d("Camera", "Profile ID:$profileId")
            recorder.setVideoFrameRate(camcorderProfile.videoFrameRate)
            recorder.setVideoSize(
                camcorderProfile.videoFrameWidth,
                camcorderProfile.videoFrameHeight
            )
            recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate)
            recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate)
            recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate)
        }
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // setMaxDuration takes milliseconds, so recordCountdown is read as a millisecond count;
        // reaching it fires the info listener below.
        recorder.setMaxDuration(
            SettingManager.recordCountdown.toInt()
        )
        // setOrientationHint accepts only 0, 90, 180 or 270, so a setting of -90 is mapped to the
        // equal turn of 270, and other values pass through unchanged.
        val orientationHint: Int = if (SettingManager.cameraOrientation == -90) {
            270
        } else {
            SettingManager.cameraOrientation
        }
        mainHandler.post { Log.d("Camera", "Current video orientation $orientationHint") }
        recorder.setOrientationHint(orientationHint)
        // Stopping and resetting returns the recorder to its initial state, so another recording
        // needs record() to build and prepare a new one. The file is handed over only after stop
        // has finished writing it.
        recorder.setOnInfoListener { mr, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                mr?.stop()
                CaptureManager.setRecordedVideoFile(recordFile!!)
                mediaRecorder?.reset()
            }
        }
        recorder.prepare()
        mediaRecorder = recorder
    }

    /**
     * Only 1080p is checked; -1 means no profile and sends setupMediaRecorder to its fixed
     * settings.
     */
    private fun getCamcorderProfileId(): Int {
        return when {
            CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) -> CamcorderProfile.QUALITY_1080P
            else -> -1
        }
    }

    /**
     * Runs on the camera thread from RecordSessionStateCallback. Closing the capture session also
     * detaches the preview's texture listener, and the TEMPLATE_RECORD request streams to both the
     * preview and the recorder surfaces until the session is closed.
     */
    private fun resumeRecord() {
        try {
            closeCaptureSession()
            val previewRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewRequestBuilder?.addTarget(previewSurface!!)
            previewRequestBuilder?.addTarget(
               mediaRecorder?.surface!!)
            cameraRecordSession?.setRepeatingRequest(
                previewRequestBuilder?.build()!!,
                PreviewImageCallback(),
                cameraHandler
            )
            // At this point the recorder is prepared and its surface receives frames, so
            // startRecord can begin encoding.
            mainHandler.post { isReadyToRecord.value = true }
        } catch (e: Exception) {
            Log.e("Camera", "Failed to resume record due to $e")
            LogManager.log("Camera: Failed to resume record due to $e")
        }
    }

    internal fun startRecord() {
        // Does nothing before record() has prepared a recorder, and unlike most entry points it
        // does not catch exceptions.
        mediaRecorder?.start()
    }

    /**
     * Combines the sensor mount angle with the device angle snapped to a quarter turn, negates the
     * device angle for a front lens, and subtracts 90 outside portrait mode. Example: a front lens
     * with sensor 270 and device 100 gives 90, then -90, then (270-90+360)%360 = 180, and 90 in
     * landscape. An unknown orientation returns 0 before the sensor value is read.
     */
    private fun getOrientation(
        cameraCharacteristics: CameraCharacteristics,
        deviceOrientation: Int
    ): Int {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0
        val sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

        Log.d("Camera", "Sensor Orientation=$sensorOrientation")
        // Round device orientation to a multiple of 90
        val roundedDeviceOrientation: Int =
            (deviceOrientation + 45) / 90 * 90
        var fixedDeviceOrientation = roundedDeviceOrientation
        // Reverse device orientation for front-facing cameras
        val facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
        if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
            fixedDeviceOrientation = -roundedDeviceOrientation
        }
        Log.d("Camera", "Device Orientation=$fixedDeviceOrientation")
        // Adding 360 keeps the sum non-negative after a front-lens negation, before the modulo is
        // taken.
        val result = (sensorOrientation + fixedDeviceOrientation + 360) % 360
        var fixedResult = result
        // Outside portrait the shift is applied after the modulo, so a 0 becomes -90, not 270.
        if (!SettingManager.isPortrait) {
            fixedResult -= 90
        }
        Log.d("Camera", "Result Orientation=$fixedResult")
        return fixedResult
    }

    internal fun create() {
        startCameraThread()
    }

    /**
     * Releases the shutter sound, so this instance cannot play it afterwards; the device itself is
     * closed by closeCamera, not here.
     */
    internal fun destroy() {
        stopCameraThread()
        mediaActionSound.release()
    }

    /**
     * Sessions are closed before the device, and clearing isStarted lets startPreview open a
     * camera again; the retry and close callbacks call this on the main thread.
     */
    internal fun closeCamera() {
        closeCaptureSession()
        closeRecordSession()
        cameraDevice?.close()
        cameraDevice = null
        isStarted = false
    }

    private fun closeCaptureSession() {
        try {
            // Detaching the listener keeps a texture that becomes available later from building a
            // new preview session; onOpened attaches it again.
            cameraPreview.surfaceTextureListener = null
            cameraCaptureSession?.stopRepeating()
            cameraCaptureSession?.close()
        } catch (e: Exception) {
            Log.e("Camera", "Failed to close capture due to $e")
        }
        // Cleared even when stopping fails, so later calls do not reuse a failed session.
        cameraCaptureSession = null
    }

    private fun closeRecordSession() {
        try {
            cameraRecordSession?.stopRepeating()
            cameraRecordSession?.close()
        } catch (e: Exception) {
            Log.e("Camera", "Failed to close record due to $e")
        }
        cameraRecordSession = null
    }
    /**
     * Returns 1920x1080 when the camera lists it or when no sizes can be read, and otherwise
     * searches the listed SurfaceTexture sizes.
     */
    private fun getOptimalSize(
        cameraCharacteristics: CameraCharacteristics?
    ): Size {
        val streamConfigurationMap = cameraCharacteristics?.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )
        val support = streamConfigurationMap?.getOutputSizes(SurfaceTexture::class.java)
        val suggest = Size(1920, 1080)
        var optimal = Size(1920, 1080)
        if (support != null) {
            if (!support.contains(suggest)) {
                for (size in support) {
                    // Each accepted size becomes the new bound, so the result depends on list
                    // order. For 1280x720, 1440x1080 and 640x480 it takes 1280x720, skips
                    // 1440x1080 as wider, and ends at 640x480.
                    if (size.width <= optimal.width && size.height <= optimal.height) {
                        optimal = size
                    }
                }
            }
        }
        return optimal
    }

    /**
     * Overrides nothing, so the repeating preview and record requests report no per-frame events.
     */
    private inner class PreviewImageCallback : CameraCaptureSession.CaptureCallback(){

    }


    /**
     * Registered for each still request and called on the camera thread. It plays the shutter
     * sound and logs progress and failures, while the JPEG itself arrives through
     * ImageAvailableCallback.
     */
    inner class CaptureImageCallback : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureStarted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            timestamp: Long,
            frameNumber: Long
        ) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
            // Played when the sensor starts exposing.
            cameraHandler?.post { mediaActionSound.play(MediaActionSound.SHUTTER_CLICK) }
            Log.d("Camera", "Captured has started!")
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            Log.d("Camera", "Captured completed!")
        }

        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            super.onCaptureProgressed(session, request, partialResult)
            Log.d("Camera", "Capturing... " + partialResult.frameNumber)
        }

        override fun onCaptureFailed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            failure: CaptureFailure
        ) {
            super.onCaptureFailed(session, request, failure)
            Log.e("Camera", "Capture failed due to ${failure.reason}")
            LogManager.log("Camera: Capture failed due to ${failure.reason}.")
        }
    }


    /**
     * Open, disconnect and error events arrive on the camera thread, and each handler moves its
     * field updates to the main thread, where the view and the LiveData are used.
     */
    inner class CameraStateCallback : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            Log.d("Camera", "Opened Successfully.")
            // The device is stored and the view is set up on the main thread, because the
            // TextureView's transform and listener belong to the UI.
            Handler(Looper.getMainLooper()).post {
                cameraDevice = device

                // Set Texture Listener
                previewTextureListener = PreviewSurfaceTextureListener()
                recordPreviewTextureListener = RecordPreviewSurfaceTextureListener()


                val transformMatrix = Matrix()
                try {
                    // Setup Transform Matrix
                    if (SettingManager.cameraOrientation != 0) {
                        val resolutionWidth = SettingManager.resolutionWidth
                        val resolutionHeight = SettingManager.resolutionHeight

                        Log.i("Camera", "CameraPreview Width=$resolutionWidth/Height=$resolutionHeight")

                        val width: Float = resolutionWidth.toFloat()
                        val height: Float = resolutionHeight.toFloat()
                        val centerX = width / 2f
                        val centerY = height / 2f
                        var scaleFactor: Float

                        // Scale if needed.
                        scaleFactor = width / height
                        // For a 1080 by 1920 setting the rectangle is turned about its centre,
                        // then x is scaled by 0.5625 and y by about 1.78. After a 90-degree turn
                        // this brings the 1920-wide result back to 1080 wide and 1920 tall.
                        transformMatrix.postRotate(
                            SettingManager.cameraOrientation.toFloat(),
                            centerX,
                            centerY
                        )
                        transformMatrix.postScale(scaleFactor, height / width, centerX, centerY)
                    }
                } catch (e: Exception) {
                    Log.e("Camera", e.message!!)
                }
                val isDevicePortrait = SettingManager.resolutionWidth < SettingManager.resolutionHeight
                Log.i("Camera", "Device Portrait=$isDevicePortrait")
                Log.i("Camera", "Camera Portrait=" + SettingManager.isPortrait)
                val isMatrix = isDevicePortrait != SettingManager.isPortrait
                try {
                    Log.i("Main", "CameraAction3")
                    cameraPreview.setTransform(transformMatrix)
                    cameraPreview.surfaceTextureListener = previewTextureListener
                    // If the texture already exists, the listener will not fire for it, so it is
                    // invoked by hand.
                    if (cameraPreview.isAvailable) {
                        Log.i("Main", "CameraAction4")
                        previewTextureListener!!.onSurfaceTextureAvailable(cameraPreview.surfaceTexture!!, 1920,1080)
                     }
                } catch (e: Exception) {
                    Log.e("Camera", e.message!!)
                }
            }

        }

        override fun onDisconnected(device: CameraDevice) {
            Log.e("Camera", "Disconnected.")
            // Disconnect and error both go through retry, which closes the device and reopens it
            // from scratch.
            retry(device)
        }

        override fun onError(device: CameraDevice, error: Int) {
            Log.e("Camera", "Error.")
            retry(device)
        }

        override fun onClosed(camera: CameraDevice) {
            super.onClosed(camera)
            Handler(Looper.getMainLooper()).post {
                // The close notice of a device that a reopen has replaced leaves the new one alone.
                if (camera == cameraDevice) closeCamera()
            }
        }

        /**
         * The device is closed at once on the callback thread. Cleanup and reopen are posted to
         * the main thread, where closeCamera clears isStarted so that startPreview gets past its
         * guard.
         */
        fun retry(device: CameraDevice) {
            //Close camera device.
            device.close()
            Handler(Looper.getMainLooper()).post {
                closeCamera()
                startPreview()
            }
        }
    }
    /**
     * Registered with mainHandler, so its callbacks run on the main thread and may set LiveData
     * directly.
     */
    private inner class SessionStateCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e("Camera", "Failed on configuring Capture Session.")
            LogManager.log("Camera: Failed on configuring Capture Session.")
            // Observers receive a string resource id.
            message.value = R.string.unsupported_camera
        }

        override fun onConfigured(session: CameraCaptureSession) {
            cameraCaptureSession = session
            Log.d("Camera", "Capture Session Configured.")
            resumePreview()
        }

        override fun onClosed(session: CameraCaptureSession) {
            Log.d("Camera", "Capture Session Closed.")
        }
    }
    /**
     * Registered with cameraHandler by record(). A configuration failure is only logged, and
     * isReadyToRecord is not changed.
     */
    private inner class RecordSessionStateCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e("Camera", "Failed to configure record session.")
            LogManager.log("Camera: Failed on configuring record Session.")
        }

        override fun onConfigured(session: CameraCaptureSession) {
            cameraRecordSession = session
            resumeRecord()
        }

        override fun onClosed(session: CameraCaptureSession) {
        }
    }

    /**
     * Attached to the preview view in onOpened. Its availability callback builds the preview
     * session, and the other events are only logged.
     */
    private inner class PreviewSurfaceTextureListener : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            Log.d("Camera","Surface Texture Size Changed")
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            Log.d("Camera", "Surface Texture Destroyed!")
            // Returning true lets the view release the SurfaceTexture itself after this call.
            return true
        }

        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            try {
                previewSurfaceTexture = surfaceTexture
                // The buffer and the JPEG reader take getOptimalSize's camera size, not the view's.
                val size = getOptimalSize(cameraCharacteristics)
                previewSurfaceTexture?.setDefaultBufferSize(size.width, size.height)

                previewSurface = Surface(previewSurfaceTexture)
                val sessionStateCallback = SessionStateCallback()

                // A reader left from an earlier surface is closed before the new one replaces it.
                imageReader?.close()
                // A maxImages of 1 lets the reader hold only one JPEG at a time.
                imageReader = ImageReader.newInstance(
                    size.width,
                    size.height,
                    ImageFormat.JPEG,
                    1
                )
                // Images are delivered on the camera thread, the same thread on which snapshot
                // sets lastCaptureOrientation.
                imageReader?.setOnImageAvailableListener(ImageAvailableCallback(), cameraHandler)
                imageSurface = imageReader?.surface
                // The callback runs on mainHandler, so onConfigured calls resumePreview on the
                // main thread. Requests in this session may target only these two surfaces.
                cameraDevice?.createCaptureSession(
                    mutableListOf(
                        previewSurface,
                        imageSurface
                    ),
                    sessionStateCallback,
                    mainHandler
                )
                Log.d("Camera","Created Capture Session")
            } catch (e: Exception) {
                Log.e("Camera", "Failed onSurfaceTextureAvailable due to $e")
                LogManager.log("Camera: Failed onSurfaceTextureAvailable due to $e")
            }
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    /**
     * Each of its callbacks only logs; record() uses previewSurface, not a texture from this
     * listener.
     */
    private inner class RecordPreviewSurfaceTextureListener : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            Log.d("Camera","Surface Texture Size Changed")
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            Log.d("Camera", "Surface Texture Destroyed!")
            return true
        }

        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            try {
                Log.d("Camera","Created Record Texture")
            } catch (e: Exception) {
                Log.e("Camera", "Failed onSurfaceTextureAvailable due to $e")
                LogManager.log("Camera: Failed onSurfaceTextureAvailable due to $e")
            }

        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    /**
     * Receives JPEGs from the reader on the camera thread and passes each one to CaptureManager
     * with the summed rotation and the flip flag.
     */
    private inner  class ImageAvailableCallback : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            try
            {
                Log.d("Camera", "An image is available in ImageReader.")
                val image: Image? = reader?.acquireNextImage()
                if (image != null) {
                    val orientation: Int = lastCaptureOrientation + SettingManager.snapshotOrientation
                    CaptureManager.setCapturedBitmap(image, orientation, isSnapshotFlip)
                    // Reset so that an image arriving without a fresh snapshot() gets only
                    // snapshotOrientation.
                    lastCaptureOrientation = 0
                }
            } catch (e: Exception) {
                Log.e("Camera", "Failed to snapshot due to$e")
                LogManager.log("Camera: Failed to snapshot due to $e")
            }
        }
    }
}
