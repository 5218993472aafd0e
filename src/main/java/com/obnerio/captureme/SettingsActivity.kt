/*
 * Builds a settings screen where each control takes its starting value from SettingManager and
 * writes every change back, calling SettingManager.save() right after the change. onCreate
 * inflates the layout, and init wires each section before starting the stop timer inherited from
 * RestartActivity. User interactions call restartTimer, and every step that opens another activity
 * calls stopTimer first. Folder pickers, Google sign-in and Facebook login report back through
 * onActivityResult, which matches the request code, stores the converted path or account,
 * refreshes the matching view and starts the timer again. Fields keep the path views and the email
 * watchers so that these later results can update or reattach them.
 */
package com.obnerio.captureme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.obnerio.captureme.model.RestartActivity
import com.obnerio.captureme.utilities.LogManager
import com.obnerio.captureme.utilities.RequestManager
import com.obnerio.captureme.utilities.SettingManager
import java.util.ArrayList

class SettingsActivity : RestartActivity() {

    /**
     * Created in initEmailSettings and null until then, so every use goes through a safe call.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * The three path views are kept as fields so onActivityResult can show a newly picked folder
     * in the same view that the init method filled at startup.
     */
    private var picPathTextView : TextView? = null
    private var aniPathTextView : TextView? = null
    private var localSavePathTextView : TextView? = null

    /**
     * These are single shared instances, unlike the inline watchers for the server fields, so
     * initEmailContent can remove and re-add the same objects on every call. Without that, each
     * sign-in would stack one more watcher, and the programmatic setText would trigger a save.
     */
    private val emailSubjectTextWatcher = EditTextWatcher("email.subject")
    private val emailTextTextWatcher = EditTextWatcher("email.text")

    // Facebook Login
    private val facebookLoginCallbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Maps spinner position to orientation: position 0 is landscape and position 1 is portrait,
     * matching the selection made in initResolutionSetting.
     */
    private inner class ResolutionSelectedListener : OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // If the chosen position already matches the stored orientation (for example, portrait
            // is stored and position 1 arrives), the handler returns without saving or touching
            // the timer. A callback that only echoes the current setting therefore changes
            // nothing.
            val isCurrentPortrait = SettingManager.isPortrait
            if ((isCurrentPortrait && position == 1) || (!isCurrentPortrait && position == 0)) {
                return
            }

            // setOrientation receives the raw position, so its meaning follows the item order of
            // setting_resolution_array.
            SettingManager.setOrientation(position)
            SettingManager.save()

            // Reset stop timer
            restartTimer()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Position 0 is the unset entry that initCameraSetting adds, and it is stored as an empty
     * string. Any other position stores the camera id text shown at that position.
     */
    private inner class CameraSelectedListener : OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            if (position == 0) {
                SettingManager.cameraId = ""
            } else {
                // The adapter built in initCameraSetting holds only Strings, so for that adapter
                // this cast matches the item type.
                val cameraId = parent?.adapter?.getItem(position) as String
                SettingManager.cameraId = cameraId
            }
            SettingManager.save()

            // Reset stop timer
            restartTimer()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Parses the chosen item as degrees and stores it; for example, "-90" becomes -90. The items
     * are the oriItems array set up in initFuncs.
     */
    private inner class CameraOriSelectedListener : OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val orientation = parent?.adapter?.getItem(position) as String
            SettingManager.cameraOrientation = orientation.toInt()
            SettingManager.save()

            // Reset stop timer
            restartTimer()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Follows the same steps as CameraOriSelectedListener but writes snapshotOrientation, with
     * items 0, 90, 180 and 270.
     */
    private inner class SnapshotOriSelectedListener : OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            val orientation = parent?.adapter?.getItem(position) as String
            SettingManager.snapshotOrientation = orientation.toInt()
            SettingManager.save()

            // Reset stop timer
            restartTimer()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Routes text changes from one EditText to the SettingManager field chosen by the type key. A
     * key not listed in the when below only restarts the timer.
     */
    private inner class EditTextWatcher(private val type : String) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        /**
         * Saves on every change, so each keystroke goes through save(). The stored value is always
         * the field's full current text, not the edited span.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            restartTimer()
            when (type) {
                "qrcode.server.url" -> {
                    SettingManager.qrcodeServerURL = s.toString()
                    SettingManager.save()
                }
                "ftp.server.ip" -> {
                    SettingManager.ftpServerIp = s.toString()
                    SettingManager.save()
                }
                "ftp.server.username" -> {
                    SettingManager.ftpUsername = s.toString()
                    SettingManager.save()
                }
                "ftp.server.password" -> {
                    SettingManager.ftpPassword = s.toString()
                    SettingManager.save()
                }
                "email.text" -> {
                    SettingManager.emailText = s.toString()
                    SettingManager.save()
                }
                "email.subject" -> {
                    SettingManager.emailSubject = s.toString()
                    SettingManager.save()
                }
            }
        }

        /**
         * Runs after onTextChanged for the same edit, so one edit calls restartTimer twice. This
         * callback also hides the action bar.
         */
        override fun afterTextChanged(s: Editable?) {
            actionBar?.hide()
            restartTimer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before init, because every init step looks up its views with
        // findViewById.
        setContentView(R.layout.settings_activity)

        init()
    }

    /**
     * Each section loads its stored value into its view before attaching listeners. The timer
     * starts only after all sections are wired.
     */
    private fun init() {
        initResolutionSetting()
        initCameraSetting()
        initForegroundPicSetting()
        initForegroundAniSetting()
        initAiPicSetting()
        initQrcodeServer()
        initLocalSaveSetting()
        initEmailSettings()
        initFacebookSettings()
        initFuncs()
        initOthers()

        // Start the stop timer
        startTimer()
    }

    /**
     * The spinner, adapter and toggle variables are reused for each control. Every switch gets
     * isChecked before its listener is attached, so loading the stored value does not trigger a
     * save or a timer restart.
     */
    private fun initFuncs() {
        // Init Camera Orientation
        var spinner = findViewById<Spinner>(R.id.cameraOriDropDown)
        val oriItems = arrayOf("0", "90", "-90")
        var adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            oriItems
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.setAdapter(adapter)
        // The selection is found by matching the stored integer's text against the items, so a
        // stored 90 selects index 1.
        spinner.setSelection(oriItems.indexOf("${SettingManager.cameraOrientation}"))
        spinner?.onItemSelectedListener = CameraOriSelectedListener()

        // Init Snapshot Orientation
        spinner = findViewById(R.id.snapshotOriDropDown)
        val oriItems2 = arrayOf("0", "90", "180", "270")
        adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            oriItems2
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.setAdapter(adapter)
        // For this list, a stored 270 selects index 3.
        spinner.setSelection(oriItems2.indexOf("${SettingManager.snapshotOrientation}"))
        spinner?.onItemSelectedListener = SnapshotOriSelectedListener()

        // Init Snapshot flip or not
        var toggle = findViewById<Switch>(R.id.snapshotFlipSwitch)
        toggle?.isChecked = SettingManager.isSnapshotFlip
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.isSnapshotFlip = isChecked
                SettingManager.save()
            }
        })

        // Init enable record or not
        toggle = findViewById(R.id.recordSwitch)
        toggle?.isChecked = SettingManager.canRecord
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canRecord = isChecked
                SettingManager.save()
            }
        })

        // Init Record flip or not
        toggle = findViewById(R.id.recordFlipSwitch)
        toggle?.isChecked = SettingManager.isRecordFlip
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.isRecordFlip = isChecked
                SettingManager.save()
            }
        })

        // Init Print
        toggle = findViewById(R.id.printSwitch)
        toggle?.isChecked = SettingManager.canPrint
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canPrint = isChecked
                SettingManager.save()
            }
        })

        // Init Email
        toggle = findViewById(R.id.emailSwitch)
        toggle?.isChecked = SettingManager.canEmail
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canEmail = isChecked
                SettingManager.save()
            }
        })

        // Init Facebook
        toggle = findViewById(R.id.facebookSwitch)
        toggle?.isChecked = SettingManager.canFacebook
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canFacebook = isChecked
                SettingManager.save()
            }
        })

        // Init QR Code
        toggle = findViewById(R.id.qrcodeSwitch)
        toggle?.isChecked = SettingManager.canQRCode
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canQRCode = isChecked
                SettingManager.save()
            }
        })

        // Init Download to local
        toggle = findViewById(R.id.downloadSwitch)
        toggle?.isChecked = SettingManager.canDownload
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canDownload = isChecked
                SettingManager.save()
            }
        })

        // Init AI
        toggle = findViewById(R.id.aiSwitch)
        toggle?.isChecked = SettingManager.canAi
        toggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Reset stop timer
                restartTimer()
                SettingManager.canAi = isChecked
                SettingManager.save()
            }
        })
    }

    private fun initOthers() {

        // Return Button
        val button = findViewById<Button>(R.id.returnButton)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Starts MainActivity with a plain intent. This activity is not finished here.
                val intent = Intent(
                    this@SettingsActivity,
                    MainActivity::class.java
                )
                startActivity(intent)
            }
        })

        // Setting Scroll View
        val scrollView = findViewById<ScrollView>(R.id.settingScrollView)
        // Any scroll change in the settings list counts as activity and restarts the timer.
        scrollView?.viewTreeObserver?.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // Reset stop timer
                restartTimer()
            }
        })
    }

    /**
     * Items come from setting_resolution_array. Index 1 is selected for portrait and index 0
     * otherwise, which is the mapping ResolutionSelectedListener relies on.
     */
    private fun initResolutionSetting() {
        // set drop down list
        val spinner : Spinner? = findViewById(R.id.resolutionDropDown)
        ArrayAdapter.createFromResource(
            this,
            R.array.setting_resolution_array,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner?.setAdapter(adapter)
        }

        if (SettingManager.isPortrait) {
            spinner?.setSelection(1)
        } else {
            spinner?.setSelection(0)
        }

        // set action
        spinner?.onItemSelectedListener = ResolutionSelectedListener()
    }

    /**
     * Builds the camera list with the unset label first, so camera ids occupy positions 1 onward.
     * Any exception, including CameraAccessException from getCameras, is logged to both Logcat and
     * LogManager and leaves the spinner without an adapter or listener.
     */
    private fun initCameraSetting() {

        try {
            val cameraIds = getCameras()

            val spinner : Spinner? = findViewById(R.id.cameraDropDown)
            val listItem = mutableListOf<String>(getString(R.string.unset_camera))

            for (cameraId in cameraIds) {
                listItem.add(cameraId)
            }

            val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                listItem.toTypedArray()
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner?.setAdapter(adapter)

            // The stored id is reselected only if the device still reports it; an empty or
            // vanished id falls back to position 0, the unset entry. For example, a stored "1"
            // with cameras ["0","1"] gives the list [unset, "0", "1"] and selects position 2.
            if (!SettingManager.cameraId.isNullOrEmpty() && listItem.contains(SettingManager.cameraId)) {
                spinner?.setSelection(listItem.indexOf(SettingManager.cameraId))
            } else {
                spinner?.setSelection(0)
            }

            spinner?.onItemSelectedListener = CameraSelectedListener()

        } catch (err : Exception) {
            Log.e("Setting", "Failed to setup camera spinner due to $err")
            LogManager.log("Failed to setup camera spinner due to $err")
        }
    }

    /**
     * Returns the ids from CameraManager in its own order, keeping those whose characteristics
     * lookup is non-null. A lookup failure throws CameraAccessException to the caller, and
     * initCameraSetting catches it.
     */
    @Throws(CameraAccessException::class)
    internal fun getCameras() : Array<String> {
        val cameraList = ArrayList<String>()
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (cameraId in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)

            if (characteristics != null) {
                cameraList.add(cameraId)
            }
        }

        return cameraList.toTypedArray()
    }

    /**
     * Shows the four stored AI picture paths and binds each button to a request code from 31 to
     * 34. onActivityResult maps these codes back to male portrait, male landscape, female portrait
     * and female landscape, in that order. onActivityResult calls this method again after a pick
     * to refresh the texts; setOnClickListener replaces the earlier listeners rather than adding
     * new ones.
     */
    private fun initAiPicSetting() {
        // Paths
        setText(findViewById(R.id.PathTextAi1), SettingManager.aiPicMalePortraitPath)
        setText(findViewById(R.id.PathTextAi2), SettingManager.aiPicMaleLandscapePath)
        setText(findViewById(R.id.PathTextAi3), SettingManager.aiPicFemalePortraitPath)
        setText(findViewById(R.id.PathTextAi4), SettingManager.aiPicFemaleLandscapePath)
        // Buttons
        val aiPathSelectBtn1 = findViewById<Button>(R.id.selectPathButtonaAi1)
        val aiPathSelectBtn2 = findViewById<Button>(R.id.selectPathButtonaAi2)
        val aiPathSelectBtn3 = findViewById<Button>(R.id.selectPathButtonaAi3)
        val aiPathSelectBtn4 = findViewById<Button>(R.id.selectPathButtonaAi4)
        aiPathSelectBtn1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The timer stays stopped while the folder picker is open, and the matching branch
                // in onActivityResult starts it again.
                stopTimer()
                selectPath(31)
            }
        })
        aiPathSelectBtn2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(32)
            }
        })
        aiPathSelectBtn3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(33)
            }
        })
        aiPathSelectBtn4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(34)
            }
        })
    }

    /**
     * Stores the view in picPathTextView so a later picker result can update it. The button opens
     * a folder picker under SELECT_FOREGROUND_PICTURE.
     */
    private fun initForegroundPicSetting() {
        picPathTextView = findViewById(R.id.foregroundPicPathText)
        setText(picPathTextView, SettingManager.foregroundPicPath)

        val selectButton = findViewById<Button>(R.id.selectPicPathButton)
        selectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(RequestManager.SELECT_FOREGROUND_PICTURE)
            }
        })
    }

    /**
     * Follows the same steps as initForegroundPicSetting, using aniPathTextView and
     * SELECT_FOREGROUND_ANIMATION.
     */
    private fun initForegroundAniSetting() {
        aniPathTextView = findViewById(R.id.foregroundAniPathText)
        setText(aniPathTextView, SettingManager.foregroundAniPath)

        val selectButton = findViewById<Button>(R.id.selectAniPathButton)
        selectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(RequestManager.SELECT_FOREGROUND_ANIMATION)
            }
        })
    }

    /**
     * All four EditTexts follow the same steps: load the stored value, then attach a new
     * EditTextWatcher keyed to the field. Because the initial setText runs before the watcher
     * exists, loading does not save. Focus changes also restart the timer.
     */
    private fun initQrcodeServer() {
        val qrcodeEditText = findViewById<EditText>(R.id.qrcodeEditText)
        setText(qrcodeEditText, SettingManager.qrcodeServerURL)
        qrcodeEditText.addTextChangedListener(EditTextWatcher("qrcode.server.url"))
        qrcodeEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }

        val ftpServerIpEditText = findViewById<EditText>(R.id.ftpServerIpEditText)
        setText(ftpServerIpEditText, SettingManager.ftpServerIp)
        ftpServerIpEditText.addTextChangedListener(EditTextWatcher("ftp.server.ip"))
        ftpServerIpEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }

        val ftpServerUsernameEditText = findViewById<EditText>(R.id.ftpServerUsernameEditText)
        setText(ftpServerUsernameEditText, SettingManager.ftpUsername)
        ftpServerUsernameEditText.addTextChangedListener(EditTextWatcher("ftp.server.username"))
        ftpServerUsernameEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }

        val ftpServerPasswordEditText = findViewById<EditText>(R.id.ftpServerPasswordEditText)
        setText(ftpServerPasswordEditText, SettingManager.ftpPassword)
        ftpServerPasswordEditText.addTextChangedListener(EditTextWatcher("ftp.server.password"))
        ftpServerPasswordEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }
    }

    /**
     * Follows the same steps as the foreground pickers, using localSavePathTextView and
     * SELECT_LOCAL_SAVE_PATH.
     */
    private fun initLocalSaveSetting() {
        localSavePathTextView = findViewById(R.id.localSavePathText)
        setText(localSavePathTextView, SettingManager.localSavePath)

        val selectButton = findViewById<Button>(R.id.selectLocalSavePathButton)
        selectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopTimer()
                selectPath(RequestManager.SELECT_LOCAL_SAVE_PATH)
            }
        })
    }

    /**
     * The client requests the account email, which initEmailContent later displays.
     */
    private fun initEmailSettings() {
        // Init email login button
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        val loginBtn = findViewById<SignInButton>(R.id.googleSignInButton)
        loginBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stop timer
                stopTimer()
                try {
                    // signOut is issued before the sign-in intent is launched and is not awaited.
                    // The result returns to onActivityResult under CHOOSE_EMAIL, which starts the
                    // timer again. If launching throws, the exception is only logged.
                    mGoogleSignInClient?.signOut()
                    startActivityForResult(mGoogleSignInClient?.signInIntent,
                        RequestManager.CHOOSE_EMAIL
                    )
                } catch (err : Exception) {
                    Log.e("Setting", "Failed to choose google account due to $err")
                }
            }
        })

        // A cached account restores the email panel at startup. An expired account is signed out
        // and the panel keeps its layout visibility; otherwise the account's email fills the
        // panel. email!! throws if the account carries no email.
        val existingEmailAcc = GoogleSignIn.getLastSignedInAccount(this)
        existingEmailAcc?.let {
            if (it.isExpired) {
                mGoogleSignInClient?.signOut()
            } else {
                val emailId = existingEmailAcc.email!!
                initEmailContent(emailId)
            }
        }
    }

    /**
     * Called at startup for a cached account and again after each sign-in. Each call shows the
     * panel and reloads the subject and text with their watchers removed, so setText does not
     * save, and repeated calls leave exactly one watcher per field.
     */
    private fun initEmailContent(emailId : String) {
        var layout = findViewById<LinearLayout>(R.id.emailSettingPanel)
        layout?.visibility = View.VISIBLE

        var textView = findViewById<TextView>(R.id.emailIdTextView)
        textView?.text = emailId

        val subjectEditText = findViewById<EditText>(R.id.emailSubjectEditText)
        subjectEditText.removeTextChangedListener(emailSubjectTextWatcher)
        // setText skips an empty stored subject, so in that case any text already in the field
        // stays as it is.
        setText(subjectEditText, SettingManager.emailSubject)
        subjectEditText.addTextChangedListener(emailSubjectTextWatcher)
        subjectEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }

        val textEditText = findViewById<EditText>(R.id.emailTextEditText)
        textEditText.removeTextChangedListener(emailTextTextWatcher)
        setText(textEditText, SettingManager.emailText)
        textEditText.addTextChangedListener(emailTextTextWatcher)
        textEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reset stop timer
                restartTimer()
            }
        }
    }

    /*
    Facebook Settings
     */
    private fun initFacebookSettings() {
        // Requests the email read permission, stops the timer on click, and registers callbacks
        // that start the timer again on success, cancel and error alike. Only success refreshes
        // the panel. The final initFacebookContent call reflects a token that already exists at
        // startup.
        val loginButton = findViewById<LoginButton>(R.id.facebook_login_button)
        loginButton.setReadPermissions("email")

        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stop timer
                stopTimer()
            }
        })

        // Callback registration
        loginButton.registerCallback(facebookLoginCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                Log.d("Setting", "Login facebook successfully.")
                initFacebookContent()
                // Start timer
                startTimer()
            }

            override fun onCancel() {
                Log.d("Setting", "User has cancelled logging to facebook.")
                // Start timer
                startTimer()
            }

            override fun onError(exception: FacebookException) {
                Log.e("Setting", "Failed to login to facebook due to $exception")
                // Start timer
                startTimer()
            }
        })

        initFacebookContent()
    }

    /**
     * Shows the panel with the value from getFacebookUserId when there is one. Otherwise the panel
     * is hidden with GONE, so it collapses when there is no valid token or no loaded profile.
     */
    private fun initFacebookContent() {
        val userId = getFacebookUserId()
        if (userId != null) {
            var layout = findViewById<LinearLayout>(R.id.facebookSettingPanel)
            layout?.visibility = View.VISIBLE

            val textView = findViewById<TextView>(R.id.facebookIdTextView)
            textView.text = userId
        } else {
            var layout = findViewById<LinearLayout>(R.id.facebookSettingPanel)
            layout?.visibility = View.GONE
        }
    }

    /**
     * Opens the system folder-tree picker inside a chooser titled with choose_directory, and the
     * chosen tree URI returns to onActivityResult under requestCode. The SHOW_ADVANCED extra is
     * passed by its literal key.
     */
    private fun selectPath(requestCode : Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_directory)), requestCode)
    }

    /**
     * Writes only a non-empty value to a non-null view. A null or empty value leaves the view's
     * current text, so a cleared setting does not blank its field.
     */
    private fun setText(textView : TextView?, value : String?) {
        if (!value.isNullOrEmpty() && textView != null) {
            textView.text = value
        }
    }

    /**
     * Returns the current profile's name rather than an id. The result is null unless an unexpired
     * access token exists and Profile has a current profile.
     */
    private fun getFacebookUserId() : String? {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired) {
            val profile = Profile.getCurrentProfile()
            if (profile != null) {
                return profile.name
            } else {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Every result goes to the Facebook callback manager first, whatever its code, so Facebook
     * login results reach the callbacks registered in initFacebookSettings. The remaining handling
     * splits on RESULT_CANCELED: any other result code is treated as a completed pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        facebookLoginCallbackManager.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == RequestManager.CHOOSE_EMAIL) {
                // getResult throws ApiException when sign-in failed, and the catch below handles
                // it. In either case, the timer starts again after the try.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val acc = task.getResult(ApiException::class.java)!!
                    Log.d("Setting", "Email ${acc.displayName} has been chosen.")

                    // A null email throws NullPointerException, which the ApiException catch does
                    // not cover.
                    val emailId = acc.email!!
                    initEmailContent(emailId)
                } catch (e: ApiException) {
                    Log.e("Setting", "Failed to select Email account due to ${e.message}.")
                }

                // Start timer
                startTimer()
            } else if (requestCode == RequestManager.SELECT_FOREGROUND_PICTURE) {
                // The picked tree URI is converted by getActualPath, then shown, stored and saved.
                // A result that carries no URI throws at data!!.
                val path = data?.data!!
                val realPath = getActualPath(path)
                setText(picPathTextView, realPath)
                SettingManager.foregroundPicPath = realPath
                SettingManager.save()
                Log.d("Setting", "Get ForegroundPicture URI:${realPath}")

                // Start timer
                startTimer()

            } else if (requestCode == RequestManager.SELECT_FOREGROUND_ANIMATION) {
                val path = data?.data!!
                val realPath = getActualPath(path)
                setText(aniPathTextView, realPath)
                SettingManager.foregroundAniPath = realPath
                SettingManager.save()
                Log.d("Setting", "Get ForegroundAnimation URI:${realPath}")

                // Start timer
                startTimer()
            } else if (requestCode == RequestManager.SELECT_LOCAL_SAVE_PATH) {
                val path = data?.data!!
                val realPath = getActualPath(path)
                setText(localSavePathTextView, realPath)
                SettingManager.localSavePath = realPath
                SettingManager.save()
                Log.d("Setting", "Get LocalSavePath URI:${realPath}")

                // Start timer
                startTimer()
            } else if (requestCode in 31..34) {
                // Codes 31 to 34 come from initAiPicSetting; for example, 33 stores the female
                // portrait path. initAiPicSetting is run again so all four paths are redisplayed.
                val realPath = getActualPath(data?.data!!)
                when (requestCode) {
                    31 -> SettingManager.aiPicMalePortraitPath = realPath
                    32 -> SettingManager.aiPicMaleLandscapePath = realPath
                    33 -> SettingManager.aiPicFemalePortraitPath = realPath
                    else -> SettingManager.aiPicFemaleLandscapePath = realPath
                }
                initAiPicSetting()
                SettingManager.save()

                // Start timer
                startTimer()
            }
        } else {
            // A cancelled Google sign-in is logged with the Task's completion flags and exception.
            if (requestCode == RequestManager.CHOOSE_EMAIL) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                Log.e("Setting", "Gmail login: IsComplete = ${task.isComplete}.")
                Log.e("Setting", "IsCanceled = ${task.isCanceled}.")
                Log.e("Setting", "IsSuccessful = ${task.isSuccessful}.")
                Log.e("Setting", "Exception = ${task.exception}.")
            }
            // A cancelled picker or chooser was opened with the timer stopped. The Facebook
            // callback above has already restarted it for its own login.
            if (isManualStop) startTimer()
        }
    }

    /**
     * Example: a picked tree URI with path "/tree/primary:DCIM/Frames" becomes
     * defaultExternalStoragePath + "DCIM/Frames". The specific prefixes are replaced before the
     * bare "/tree", so "primary:" or "raw:" is not left in the result. Only a leading prefix is
     * replaced, so a folder named "trees" keeps its name. A URI with no path gives "".
     */
    private fun getActualPath(rawUri : Uri) : String {
        // Uri.path is the decoded path, so any percent-encoded characters in the tree id are
        // already plain text before the prefixes are replaced.
        val rawPath = rawUri.path
        LogManager.log("Selected path = ${rawUri.path}")
        val realPath1 = rawPath?.replace(Regex("^/tree/primary:"), SettingManager.defaultExternalStoragePath)
        val realPath2 = realPath1?.replace(Regex("^/tree/raw:"), SettingManager.defaultExternalStoragePath)
        val realPath = realPath2?.replace(Regex("^/tree"), SettingManager.defaultExternalStoragePath)
        LogManager.log("Selected path result = $realPath")
        return if (realPath.isNullOrEmpty()) "" else realPath
    }
}
