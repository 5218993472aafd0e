/*
 * Runs the main capture screen. Once camera permission is granted, it builds a CameraCenter over
 * the preview view and shows the capture buttons when the camera reports ready. The user can pick
 * an overlay picture (png) or animation (gif) from two tabbed folders. A snapshot or recording
 * runs a CountDownTimer; at zero it calls CameraCenter, then waits on CaptureManager.isReady and
 * passes the raw file and overlay to FFMpegManager or a share screen. Permission checks request
 * what is missing, and onRequestPermissionsResult resumes the same step. Pause and stop release
 * the camera, and the isCreated and isRestarted flags decide whether a later resume goes through
 * StartupActivity.
 */
package com.obnerio.captureme

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.media.MediaActionSound
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.view.children
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.obnerio.captureme.model.CameraCenter
import com.obnerio.captureme.model.CameraPreview
import com.obnerio.captureme.model.ClickableImageVIew
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.FFMpegManager
import com.obnerio.captureme.utilities.FlowLayout
import com.obnerio.captureme.utilities.FullscreenActivity
import com.obnerio.captureme.utilities.LogManager
import com.obnerio.captureme.utilities.RequestManager
import com.obnerio.captureme.utilities.SettingManager

import java.io.File
import java.io.FileFilter
import java.util.Locale

/**
 * Most view fields stay null until init runs, which needs camera permission, so nearly every
 * access goes through a safe call.
 */
class MainActivity : FullscreenActivity() {

    /**
     * Created in init only after camera permission is granted, so it is null before that and every
     * use is a safe call.
     */
    var cameraCenter: CameraCenter? = null
    /**
     * Overlay picker views bound in initOthers. Pictures and animations each have a tab panel, a
     * FlowLayout holding the choices and a preview ImageView.
     */
    private var foregroundTabHost: TabHost? = null
    private var foregroundPicturePanel: LinearLayout? = null
    private var foregroundAnimationPanel: LinearLayout? = null
    private var foregroundPictureGroup: FlowLayout? = null
    private var foregroundAnimationGroup: FlowLayout? = null
    private var foregroundPictureView: ImageView? = null
    private var foregroundAnimationView: ImageView? = null
    /**
     * Bound to the same progress_bar view as progressBar, so hiding either one hides both.
     */
    private var foregroundProgressBar: ProgressBar? = null

    /**
     * Shown while CameraCenter prepares to record, and hidden once isReadyToRecord turns true.
     */
    var progressBar: ProgressBar? = null
    /**
     * Shows the seconds left before a snapshot or recording begins; it is bound in init.
     */
    var captureCountdownTextView: TextView? = null

    private var foregroundHintTextView: TextView? = null
    private var isForegroundInitialized: Boolean = false

    /**
     * Started in onCreate and quit in onDestroy; foregroundHandler is bound to its looper.
     */
    private var foregroundHandlerThread: HandlerThread? = null
    private var foregroundHandler: Handler? = null

    /**
     * Lifecycle flags read by onResume. isCreated is set by onCreate and isRestarted by onRestart,
     * while onPause, onStop and onDestroy clear both.
     */
    var isRestarted: Boolean = false
    var isCreated: Boolean = false

    /**
     * Keeps the last angle the system reports: 0 to 359 degrees, or
     * OrientationEventListener.ORIENTATION_UNKNOWN when the device lies flat. CameraCenter
     * receives this listener in init.
     */
    inner class DeviceOrientationListener(context: Context) : OrientationEventListener(context) {
        var orientation: Int = 0
            private set

        override fun onOrientationChanged(orientation: Int) {
            this.orientation = orientation
        }
    }

    /**
     * Built on first use, which is the CameraCenter construction in init; release disables it.
     */
    private val deviceOrientationListener: DeviceOrientationListener by lazy {
        DeviceOrientationListener(this)
    }

    private val mediaActionSound = MediaActionSound()

    /**
     * Replayed on each countdown number. It is loaded in onCreate right after init, before any
     * countdown tick can read it.
     */
    var fadeAnimation: Animation? = null
    /**
     * Chosen overlay files as absolute paths, or null for none. Choosing one kind of overlay
     * clears the other.
     */
    var foregroundPicturePath: String? = null
    var foregroundAnimationPath: String? = null

    /**
     * Ctrl+Q removes the task and ends the process, and Ctrl+F1 opens SettingsActivity like the
     * setting button. Every key event still goes on to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Ctrl+Q to exit.
        if ((keyCode == KeyEvent.KEYCODE_Q) && (event?.isCtrlPressed == true)) {
            finishAndRemoveTask()
            System.exit(0)
        }
        if ((keyCode == KeyEvent.KEYCODE_F1) && (event?.isCtrlPressed == true)) {
            val intent = Intent(this@MainActivity, SettingsActivity::class.java)
            startActivity(intent)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // isCreated is set before init so that the first onResume after a fresh create does not
        // route back through StartupActivity.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        isCreated = true

        // Setup handler and handler thread for background tasks.
        foregroundHandlerThread = HandlerThread("Foreground")
        // getLooper gives null for a thread that has not started, so the thread is started before
        // the Handler is built on its looper.
        foregroundHandlerThread!!.start()
        foregroundHandler = Handler(foregroundHandlerThread!!.looper)

        // May return early without camera permission; onRequestPermissionsResult then runs it
        // again on grant.
        init()
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_set)
        Log.d("Main", "Created! " + taskId)
    }

    /**
     * The order matters: views and buttons are bound first, then CameraCenter is created. The
     * ready and message observers are registered before startPreview, so neither result can be
     * missed.
     */
    fun init() {
        // Without camera permission this requests it and returns. onRequestPermissionsResult calls
        // init again once it is granted.
        if (!checkCameraPermission()) {
            return
        }

        initButtons()
        initOthers()
        captureCountdownTextView = findViewById(R.id.captureCountdownTextView)

        val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        val hintTextView = findViewById<TextView>(R.id.hintTextView)
        hintTextView.setText(R.string.wait_camera)

        val cameraPreview = findViewById<CameraPreview>(R.id.camera_preview)
        // CameraCenter takes the preview view, the system camera manager and the orientation
        // listener. create is called before the observers are attached to its isReady and message
        // values.
        cameraCenter = CameraCenter(cameraPreview, cameraManager, deviceOrientationListener)
        Log.i("Main", "CameraAction1")
        cameraCenter?.create()
        Log.i("Main", "CameraAction2")

        // Wait for camera ready.
        cameraCenter?.isReady?.observe(this, Observer {
            // The buttons stay hidden until a true value arrives, and then the observer removes
            // itself so later changes cannot re-show them. A false value leaves the wait message
            // on screen.
            if (it) {
                Log.i("Main", "CameraAction5")
                findViewById<ImageButton>(R.id.snapshotButton)?.visibility = View.VISIBLE
                cameraPreview?.visibility = View.VISIBLE
                // The record button appears only when SettingManager.canRecord is true; otherwise
                // it takes no space.
                findViewById<ImageButton>(R.id.recordButton)?.visibility = if (SettingManager.canRecord) View.VISIBLE else View.GONE
                findViewById<ImageButton>(R.id.foregroundButton)?.visibility = View.VISIBLE
                cameraCenter?.isReady?.removeObservers(this)
            } else {
                Log.i("Main", "CameraAction5-Fail")
            }
        })

        // Show message to user.
        cameraCenter?.message?.observe(this, Observer {
            // -1 means no message. Any other value is used as a string resource id for setText; it
            // replaces the wait text, hides the preview and ends this observer.
            if (it != -1) {
                hintTextView.setText(it)
                cameraPreview?.visibility = View.GONE
                cameraCenter?.message?.removeObservers(this)
            }
        })

        // Activate preview.
        cameraCenter?.startPreview()
    }

    private fun initButtons() {
        // A snapshot hides the overlay panel and the controls, runs a countdown and takes the
        // picture at zero. It then waits for CaptureManager to report the result.
        findViewById<ImageButton>(R.id.snapshotButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                fromAi = false
                closeForegroundPanel()
                captureCountdownTextView?.text = ""
                findViewById<LinearLayout>(R.id.mainControlPanel)?.visibility = View.INVISIBLE
                findViewById<ImageButton>(R.id.settingButton)?.visibility = View.GONE
                // The timer runs captureCountdown plus 2000 ms and ticks each second. With
                // captureCountdown 3000 it runs 5000 ms, and a first tick near 4990 ms gives 3.
                object: CountDownTimer(SettingManager.captureCountdown + 2000, 1000) {
                    override fun onFinish() {
                    }

                    override fun onTick(p0: Long) {
                        // Integer division turns the remaining time into whole seconds, minus one.
                        // For example, 2990 / 1000 - 1 = 1 and 1990 / 1000 - 1 = 0, which fires
                        // the snapshot.
                        val t = p0.toInt() / 1000 - 1
                        if (t == 0) {
                            captureCountdownTextView?.text = ""
                            cameraCenter?.snapshot()
                            // Registered only when the countdown reaches zero, and only true
                            // values are acted on. A true value with no captured bitmap gives the
                            // controls back and resumes the preview.
                            CaptureManager.isReady.observe(this@MainActivity, Observer<Boolean> {
                                if (it) {
                                    if (CaptureManager.captureBitmap == null) {
                                        finishInitRecord()
                                        cameraCenter?.resumePreview()
                                        return@Observer
                                    }
                                    // An animation overlay turns the snapshot into a video. If
                                    // CaptureManager.createAnimatedImageFile under the app data
                                    // directory fails, the no_snapshot toast shows and the
                                    // controls come back.
                                    if (!foregroundAnimationPath.isNullOrEmpty()) {
                                        // Create animated image file.
                                        if (!CaptureManager.createAnimatedImageFile(applicationInfo.dataDir)) {
                                            Toast.makeText(this@MainActivity, R.string.no_snapshot, Toast.LENGTH_SHORT).show()
                                            finishInitRecord()
                                            cameraCenter?.resumePreview()
                                            return@Observer
                                        }

                                        // Request video creation and jump to the share video activity.
                                        val videoFileName = CaptureManager.getVideoFileName(SettingManager.rootDirectory)
                                        CaptureManager.postVideoFilePath = videoFileName
                                        FFMpegManager.requestMakeVideo(CaptureManager.rawImageFile!!, foregroundAnimationPath, videoFileName,
                                            applicationContext, false)
                                        val intent = Intent(applicationContext, ShareVideoActivity::class.java)
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        // ShareVideoActivity opens right after the request and
                                        // gets the animation path as its Foreground extra.
                                        intent.putExtra("Foreground", foregroundAnimationPath)
                                        startActivity(intent)
                                    } else {
                                        // Jump to the share activity.
                                        val intent = Intent(applicationContext, ShareActivity::class.java)
                                        // The picture path is sent only when one is chosen; with
                                        // none, ShareActivity gets no Foreground extra.
                                        if (foregroundPicturePath != null) {
                                            intent.putExtra("Foreground", foregroundPicturePath)
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(intent)
                                        // This branch removes the observer itself, since
                                        // finishInitRecord is not called on this path.
                                        CaptureManager.isReady.removeObservers(this@MainActivity)
                                    }
                                }
                            })
                        } else if (t < 0) {
                            return
                        } else {
                            // Each remaining second replays the fade before the number is shown.
                            captureCountdownTextView?.startAnimation(fadeAnimation)
                            captureCountdownTextView?.text = t.toString()
                        }
                    }

                }.start()
            }
        })
        // Needs RECORD_AUDIO. Without it the permission is requested, and prepareRecord runs from
        // onRequestPermissionsResult on grant.
        findViewById<ImageButton>(R.id.recordButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                closeForegroundPanel()
                if (checkMicrophonePermission()) {
                    prepareRecord()
                }
            }
        })
        // Needs READ_EXTERNAL_STORAGE to open the overlay tabs. The items themselves were already
        // loaded in initOthers.
        findViewById<ImageButton>(R.id.foregroundButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                if (checkReadExternalStoragePermission()) {
                    initForeground()
                }
            }
        })
        findViewById<ImageButton>(R.id.settingButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Builds the two overlay tabs and binds the overlay views. It then loads the choices from the
     * settings folders and applies any overlay given in the launching intent's Foreground extra.
     */
    private fun initOthers() {
        foregroundTabHost = findViewById(R.id.foregroundTab)
        foregroundTabHost!!.setup()
        foregroundTabHost?.addTab(foregroundTabHost!!.newTabSpec("tab1").setIndicator(getString(R.string.foreground_picture)).setContent(R.id.tab1))
        foregroundTabHost?.addTab(foregroundTabHost!!.newTabSpec("tab2").setIndicator(getString(R.string.foreground_animation)).setContent(R.id.tab2))
        // Shows the matching "none available" hint when the selected tab's group has no children,
        // and hides the hint otherwise.
        foregroundTabHost?.setOnTabChangedListener(object : TabHost.OnTabChangeListener {
            override fun onTabChanged(p0: String?) {
                if (p0.equals("tab2")) {
                    if ((foregroundAnimationGroup?.childCount ?: 0) == 0) {
                        foregroundHintTextView?.text = getString(R.string.no_foreground_animation)
                        foregroundHintTextView?.visibility = View.VISIBLE
                    } else {
                        foregroundHintTextView?.visibility = View.GONE
                    }
                } else if (p0.equals("tab1")) {
                    if ((foregroundPictureGroup?.childCount ?: 0) == 0) {
                        foregroundHintTextView?.text = getString(R.string.no_foreground_picture)
                        foregroundHintTextView?.visibility = View.VISIBLE
                    } else {
                        foregroundHintTextView?.visibility = View.GONE
                    }
                }
            }
        })
        // Runs after both tabs are added, so their title views exist to be styled.
        initTab()

        progressBar = findViewById(R.id.progress_bar)
        foregroundPicturePanel = findViewById(R.id.tab1)
        foregroundAnimationPanel = findViewById(R.id.tab2)
        foregroundPictureGroup = findViewById(R.id.foregroundPicturePanel)
        foregroundAnimationGroup = findViewById(R.id.foregroundAnimationPanel)
        foregroundPictureView = findViewById(R.id.foregroundImageView)
        foregroundAnimationView = findViewById(R.id.foregroundAnimationView)
        foregroundProgressBar = findViewById(R.id.progress_bar)
        foregroundHintTextView = findViewById(R.id.foregroundHintTextView)

        // Runs after the groups and preview views above are bound, because the items and
        // finishInitForeground use them.
        loadForeground()

        // Load the foreground passed in the intent.
        val foreground = intent.extras?.getString("Foreground")
        if (!foreground.isNullOrEmpty()) {
            if (File(foreground).exists()) {
                // Any path that contains "gif" goes to the animation view and
                // foregroundAnimationPath. For example, "/x/gifs/a.png" counts as an animation. A
                // path that names no existing file sets neither path.
                if (foreground.contains("gif")) {
                    Glide.with(this@MainActivity)
                        .load(Uri.fromFile(File(foreground)))
                        .into(foregroundAnimationView!!)
                    foregroundAnimationPath = foreground
                } else {
                    Glide.with(this@MainActivity)
                        .load(Uri.fromFile(File(foreground)))
                        .into(foregroundPictureView!!)
                    foregroundPicturePath = foreground
                }
            }
        }
    }

    /**
     * Colors each tab title white at 25sp. The range runs up to childCount itself; getChildAt
     * gives null for that index, and the safe calls pass over it.
     */
    private fun initTab() {
        for (i in 0..foregroundTabHost!!.tabWidget.childCount) {
            val tv = foregroundTabHost!!.tabWidget.getChildAt(i)
                ?.findViewById<View>(android.R.id.title) as TextView?
            tv?.setTextColor(Color.parseColor("#ffffff"))
            tv?.textSize = 25f
        }
    }

    /**
     * Collects png files from foregroundPicPath and gif files from foregroundAniPath. Each list
     * starts with a null-file item that clears the overlay. A missing folder leaves its list null,
     * while an existing empty folder still yields that one clearing item.
     */
    private fun loadForeground() {
        // Load foreground animations and pictures.
        val foregroundPictureDir = File(SettingManager.foregroundPicPath)
        var pictureItems: MutableList<ImageView>? = null
        if (foregroundPictureDir.exists()) {
            // Matches on the lowercased extension with contains, so "PNG" and "apng" both pass the
            // filter.
            val foregroundPictureFilter = FileFilter { x ->
                (x.extension.lowercase(Locale.getDefault())).contains("png")
            }
            val foregroundPictureFileList = foregroundPictureDir.listFiles(foregroundPictureFilter)
            pictureItems = mutableListOf(getRadioButton(null))
            // A file that fails to become an item is logged and skipped, and the remaining files
            // are still tried.
            foregroundPictureFileList?.forEach { x ->
                if (pictureItems != null) {
                    try {
                        pictureItems.add(getRadioButton(x))
                    } catch (e: Exception) {
                        Log.e("Main", "Failed to load foreground pic [$x] due to $e.")
                        LogManager.log("Failed to load foreground pic [$x] due to $e.")
                    }
                }
            }
        }

        val foregroundAnimationDir = File(SettingManager.foregroundAniPath)
        var animationItems: MutableList<ImageView>? = null
        if (foregroundAnimationDir.exists()) {
            val foregroundAnimationFilter = FileFilter { x ->
                (x.extension.lowercase(Locale.getDefault())).contains("gif")
            }
            val foregroundAnimationFileList = foregroundAnimationDir.listFiles(foregroundAnimationFilter)
            animationItems = mutableListOf(getAnimationRadioButton(null))
            foregroundAnimationFileList?.forEach { x ->
                if (animationItems != null) {
                    try {
                        animationItems.add(getAnimationRadioButton(x))
                    } catch (e: Exception) {
                        Log.e("Main", "Failed to load foreground ani [$x] due to $e.")
                        LogManager.log("Failed to load foreground ani [$x] due to $e.")
                    }
                }
            }
        }
        // Either array is null when its folder does not exist.
        finishInitForeground(pictureItems?.toTypedArray(), animationItems?.toTypedArray())
    }

    /**
     * Only reveals the tab host; the items were added earlier through loadForeground.
     */
    private fun initForeground() {
        foregroundTabHost?.visibility = View.VISIBLE
    }

    // Create a foreground picture image view; a null file gives the one that clears the picture.
    private fun getRadioButton(file: File?): ClickableImageVIew {
        if (file == null) {
            val radioButton = ClickableImageVIew(this)
            radioButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    foregroundPicturePath = null
                    Glide.with(this@MainActivity)
                        .clear(foregroundPictureView!!)
                    foregroundTabHost?.visibility = View.GONE
                }
            })
            return radioButton
        }
        // Pictures pass false to ClickableImageVIew here, and animations pass true in
        // getAnimationRadioButton.
        val radioButton = ClickableImageVIew(this, file.absolutePath, false)
        radioButton.setOnClickListener(object: View.OnClickListener {

            // Choosing a picture first clears any animation path and view, so only one overlay
            // kind stays active. On failure a toast shows and the panel stays open, though the
            // animation may already be cleared.
            override fun onClick(p0: View?) {
                try {
                    foregroundAnimationPath = null
                    Glide.with(this@MainActivity)
                        .clear(foregroundAnimationView!!)
                    Glide.with(this@MainActivity)
                        .load(Uri.fromFile(File((p0 as ClickableImageVIew).getImagePath())))
                        .into(foregroundPictureView!!)

                    foregroundPicturePath = p0.getImagePath()
                    foregroundTabHost?.visibility = View.GONE
                } catch (e: Exception) {
                    Log.e("Main", "Failed to apply foreground picture. " + radioButton.getImagePath())
                    Toast.makeText(this@MainActivity, R.string.apply_foreground_picture_fail, Toast.LENGTH_SHORT).show()
                }
            }
        })
        return radioButton
    }

    // Create a foreground animation image view; a null file gives the one that clears the animation.
    private fun getAnimationRadioButton(file: File?): ClickableImageVIew {
        if (file == null) {
            val radioButton = ClickableImageVIew(this)
            radioButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    foregroundAnimationPath = null
                    Glide.with(this@MainActivity)
                        .clear(foregroundAnimationView!!)
                    foregroundTabHost?.visibility = View.GONE
                }
            })
            return radioButton
        }
        val radioButton = ClickableImageVIew(this, file.absolutePath, true)
        radioButton.setOnClickListener(object: View.OnClickListener {

            // Mirrors the picture item: it clears the picture first, then loads the file with
            // asGif so Glide plays it as an animation.
            override fun onClick(p0: View?) {
                try {
                    foregroundPicturePath = null
                    Glide.with(this@MainActivity)
                        .clear(foregroundPictureView!!)
                    Glide.with(this@MainActivity)
                        .asGif()
                        .load(Uri.fromFile(File((p0 as ClickableImageVIew).getImagePath())))
                        .into(foregroundAnimationView!!)

                    foregroundAnimationPath = p0.getImagePath()
                    foregroundTabHost?.visibility = View.GONE
                } catch (e: Exception) {
                    Log.e("Main", "Failed to apply foreground animation. " + radioButton.getImagePath())
                    Toast.makeText(this@MainActivity, R.string.apply_foreground_animation_fail, Toast.LENGTH_SHORT).show()
                }
            }
        })
        return radioButton
    }

    /**
     * Hides the tab host, the hint and the shared progress bar before a capture starts.
     */
    fun closeForegroundPanel() {
        foregroundTabHost?.visibility = View.GONE
        foregroundHintTextView?.visibility = View.GONE
        foregroundProgressBar?.visibility = View.GONE
    }

    // Add the foreground items on the main thread.
    private fun finishInitForeground(pictureItems: Array<ImageView>?, animationItems: Array<ImageView>?) {
        // Posting to the main looper lets this be called from any thread. The views are added
        // after the current main-thread work finishes, not before this method returns.
        Handler(Looper.getMainLooper()).post(Runnable {
            if (!pictureItems.isNullOrEmpty()) {
                for (imageView in pictureItems) {
                    try {
                        // A failing addView is logged and the remaining items are still added.
                        foregroundPictureGroup?.addView(imageView)
                    } catch (e: Exception) {
                        Log.e("Main", "Failed to addview foreground pic [$imageView] due to $e.")
                        LogManager.log("Failed to addview foreground pic [$imageView] due to $e.")
                    }
                }
            } else {
                // The no-picture hint shows here only for a null or empty list. The animation tab
                // has no such branch; its hint comes from the tab change listener.
                foregroundHintTextView?.text = getString(R.string.no_foreground_picture)
                foregroundHintTextView?.visibility = View.VISIBLE
            }

            if (!animationItems.isNullOrEmpty()) {
                for (imageView in animationItems) {
                    try {
                        foregroundAnimationGroup?.addView(imageView)
                    } catch (e: Exception) {
                        Log.e("Main", "Failed to addview foreground ani [$imageView] due to $e.")
                        LogManager.log("Failed to addview foreground ani [$imageView] due to $e.")
                    }
                }
            }

            isForegroundInitialized = true
            foregroundProgressBar?.visibility = View.GONE
        })
    }

    /**
     * Hides the controls, shows the progress bar and asks CameraCenter to prepare recording. If
     * record throws, the controls come back, the preview resumes and no observer is attached.
     */
    private fun prepareRecord() {
        findViewById<LinearLayout>(R.id.mainControlPanel)?.visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.settingButton)?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        try {
            cameraCenter?.record()
        } catch (e: Exception) {
            Log.e("Camera", "Failed to record due to $e")
            LogManager.log("Camera: Failed to record due to $e")
            Toast.makeText(this, R.string.no_video, Toast.LENGTH_SHORT).show()
            finishInitRecord()
            cameraCenter?.resumePreview()
            return
        }
        // The observer removes itself on the first true value, so a later true cannot start a
        // second countdown.
        cameraCenter?.isReadyToRecord?.observe(this, Observer<Boolean> {
            if (it) {
                cameraCenter?.isReadyToRecord?.removeObservers(this)
                progressBar?.visibility = View.GONE
                captureCountdownTextView?.text = ""
                // Uses the same whole-second arithmetic as the snapshot countdown, with
                // captureCountdown as the wait before recording begins.
                object: CountDownTimer(SettingManager.captureCountdown + 2000, 1000) {
                    override fun onFinish() {
                    }

                    override fun onTick(p0: Long) {
                        val t = p0.toInt() / 1000 - 1
                        if (t == 0) {
                            // Countdown finished and start recording.
                            captureCountdownTextView?.text = ""
                            startCameraRecord()
                        } else if (t < 0) {
                            return
                        } else {
                            captureCountdownTextView?.startAnimation(fadeAnimation)
                            captureCountdownTextView?.text = t.toString()
                        }
                    }

                }.start()
            }
        })
    }

    /**
     * Shows the record hint panel, starts recording and runs a second timer that shows the seconds
     * left. The timer only updates text; the finished recording is reported through
     * CaptureManager.isReady.
     */
    fun startCameraRecord() {
        findViewById<FrameLayout>(R.id.recordHintPanel)?.visibility = View.VISIBLE
        val recordCountdownTextView : TextView? = findViewById(R.id.recordCountdownTextView)
        cameraCenter?.startRecord()
        object: CountDownTimer(SettingManager.recordCountdown + 2000, 1000) {
            override fun onFinish() {
                recordCountdownTextView?.text = ""
            }

            override fun onTick(p0: Long) {
                // With recordCountdown 10000 the timer runs 12000 ms. A first tick near 11990 ms
                // gives 10, and zero and negative values blank the text.
                val t = p0.toInt() / 1000 - 1
                if (t > 0) {
                    recordCountdownTextView?.startAnimation(fadeAnimation)
                    recordCountdownTextView?.text = t.toString()
                } else if (t == 0) {
                    recordCountdownTextView?.text = ""
                } else {
                    recordCountdownTextView?.text = ""
                }
            }
        }.start()
        CaptureManager.isReady.observe(this, Observer<Boolean> {
            if (it) {
                // A true value without an existing raw video file shows the no_video toast,
                // restores the controls and resumes the preview.
                if (CaptureManager.rawVideoFile?.exists() != true) {
                    Log.e("Main", "No raw video file!!!!!")
                    Toast.makeText(this@MainActivity, R.string.no_video, Toast.LENGTH_SHORT).show()
                    finishInitRecord()
                    cameraCenter?.resumePreview()
                    return@Observer
                }
                val videoFileName = CaptureManager.getVideoFileName(SettingManager.rootDirectory)
                CaptureManager.postVideoFilePath = videoFileName
                // mp3Path takes the picture path, then the animation path if one is set, so an
                // animation wins. With neither set it stays null and no Foreground extra is sent.
                var mp3Path: String? = null
                if (!foregroundPicturePath.isNullOrEmpty()) {
                    mp3Path = foregroundPicturePath
                }
                if (!foregroundAnimationPath.isNullOrEmpty()) {
                    mp3Path = foregroundAnimationPath
                }
                // FFMpegManager gets the raw video, the overlay path, the output name and
                // CameraCenter's isSnapshotFlip; cameraCenter must be non-null here.
                FFMpegManager.requestMakeVideo(CaptureManager.rawVideoFile!!, mp3Path, videoFileName,
                    applicationContext, cameraCenter!!.isSnapshotFlip)
                val intent = Intent(applicationContext, ShareVideoActivity::class.java)

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (!mp3Path.isNullOrEmpty()) {
                    intent.putExtra("Foreground", mp3Path)
                }
                startActivity(intent)
                // Resets isReady and restores the controls once ShareVideoActivity has been
                // started.
                finishInitRecord()
            }
        })
    }

    /**
     * Ends a capture cycle by dropping every observer this activity holds on
     * CaptureManager.isReady and setting the value to false. LiveData hands its latest value to a
     * new observer, so a leftover true would fire the next cycle's observer at once.
     */
    fun finishInitRecord() {
        CaptureManager.isReady.removeObservers(this)
        CaptureManager.isReady.value = false
        findViewById<FrameLayout>(R.id.recordHintPanel)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.mainControlPanel)?.visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.settingButton)?.visibility = View.VISIBLE
    }

    /**
     * Returns true when CAMERA is granted. Otherwise it starts the request and returns false, and
     * the answer arrives in onRequestPermissionsResult under RequestManager.CAMERA_PERMISSION.
     */
    private fun checkCameraPermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("Main", "No Camera Permission. Requesting.")
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                RequestManager.CAMERA_PERMISSION
            )
            return false
        }
        return true
    }

    /**
     * Same pattern for RECORD_AUDIO, answered under RequestManager.RECORD_AUDIO_PERMISSION.
     */
    private fun checkMicrophonePermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("Camera", "No Record Permission. Requesting.")
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO),
                RequestManager.RECORD_AUDIO_PERMISSION
            )
            return false
        }
        return true
    }

    /**
     * Same pattern for READ_EXTERNAL_STORAGE, answered under RequestManager.READ_EXTERNAL_STORAGE.
     */
    private fun checkReadExternalStoragePermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("Camera", "No Read External Storage Permission. Requesting.")
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                RequestManager.READ_EXTERNAL_STORAGE
            )
            return false
        }
        return true
    }

    /**
     * Called from onPause, onStop and onDestroy, so it can run several times in one teardown. It
     * releases each overlay item before emptying both groups, so the items reappear only if
     * loadForeground runs again.
     */
    private fun release() {
        deviceOrientationListener.disable()
        cameraCenter?.closeCamera()
        foregroundPictureGroup?.children?.forEach {
            if (it is ClickableImageVIew) {
                it.release()
            }
        }
        foregroundAnimationGroup?.children?.forEach {
            if (it is ClickableImageVIew) {
                it.release()
            }
        }
        foregroundAnimationGroup?.removeAllViews()
        foregroundPictureGroup?.removeAllViews()
        mediaActionSound.release()
    }

    /**
     * Runs when the stopped activity comes back. It destroys the camera controller and opens
     * StartupActivity with CLEAR_TOP, and it sets isRestarted so the following onResume does not
     * open StartupActivity again.
     */
    override fun onRestart() {
        super.onRestart()
        isRestarted = true
        cameraCenter?.destroy()
        val intent = Intent(this, StartupActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        Log.d("Main", "Restarted!")
    }

    override fun onStop() {
        super.onStop()
        release()
        isRestarted = false
        isCreated = false
        Log.d("Main", "Stopped!")
    }

    override fun onResume() {
        super.onResume()

        // Resumed without a fresh create or restart: go back through the startup activity.
        if (!isRestarted && !isCreated) {
            // Reached when only onPause came before: onPause cleared both flags, and neither
            // onCreate nor onRestart set them again. The camera controller is destroyed before
            // StartupActivity takes over.
            cameraCenter?.destroy()
            val intent = Intent(this, StartupActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        Log.d("Main", "Resumed!")
    }

    /**
     * Releases the camera and overlay items and clears both flags. The next onResume then routes
     * through StartupActivity unless onRestart sets isRestarted first.
     */
    override fun onPause() {
        super.onPause()
        release()
        isRestarted = false
        isCreated = false
        Log.d("Main", "Paused!")
    }

    /**
     * Besides release, destroys the camera controller and quits the handler thread after its due
     * messages are handled, then drops both references.
     */
    override fun onDestroy() {
        super.onDestroy()
        release()
        cameraCenter?.destroy()
        foregroundHandlerThread?.quitSafely()
        foregroundHandlerThread = null
        foregroundHandler = null
        isRestarted = false
        isCreated = false
        Log.d("Main", "Destroyed!")
    }

    /**
     * Resumes the step that asked for each permission: camera reruns init, audio runs
     * prepareRecord and storage runs initForeground. firstOrNull makes an empty result, which the
     * system gives when the request is interrupted, count as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RequestManager.CAMERA_PERMISSION) {
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Log.i("Main", "User has cancelled camera permission request.")
            } else {
                Log.d("Main", "Camera permission granted.")
                init()
            }
        } else if (requestCode == RequestManager.RECORD_AUDIO_PERMISSION) {
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Log.i("Main", "User has cancelled Record audio permission request.")
            } else {
                Log.d("Main", "Record audio permission granted.")
                prepareRecord()
            }
        } else if (requestCode == RequestManager.READ_EXTERNAL_STORAGE) {
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Log.i("Main", "User has cancelled Read external storage permission request.")
            } else {
                Log.d("Main", "Read external storage permission granted.")
                initForeground()
            }
        }
    }
}
