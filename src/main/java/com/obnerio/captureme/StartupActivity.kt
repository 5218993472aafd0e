/*
 * Gates entry to MainActivity behind runtime permissions and a product key check. Each onResume
 * runs checkPermissions; once all four permissions are granted, or the dialog has been answered,
 * checkLogin retries any saved key and uuid in the background, and startLogin shows the key panel.
 * The login button checks the typed key with a fresh random uuid on an IO coroutine. On success it
 * stores the pair in the private "mySettings" preferences, updates the panels on the UI thread and
 * starts MainActivity. The saved pair is what later starts check automatically.
 */
package com.obnerio.captureme

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.obnerio.captureme.utilities.FFMpegManager
import com.obnerio.captureme.utilities.FullscreenActivity
import com.obnerio.captureme.utilities.RequestManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartupActivity : FullscreenActivity() {

    /**
     * These three panels stay null until the end of startLogin, which runs after the click
     * listener is set; a click can only come later, so the handler finds them assigned.
     */
    var errorPanel: LinearLayout? = null  //啟動失敗產品金錀error

    var errorTextView: TextView? = null  //顯示啟動失敗產品訊息

    var progressPanel: FrameLayout? = null  //啟動loading介面

    private var tempProductKeyFilePath: String = ""

    /**
     * Becomes true once the permission dialog returns; from then on checkPermissions goes straight
     * to login, even if some permissions were denied.
     */
    private var permissionsAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_startup)

    }

    /**
     * Runs the permission and login gate on every resume, not only on the first start.
     */
    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    /**
     * Builds two input files from fixed names under SettingManager folders and a target path under
     * localSavePath, then hands them with this activity to FFMpegManager.requestMakeTestVideo.
     */
    private fun testFFMPEG() {
        val foreground_image = File(SettingManager.foregroundPicPath + "/fp_1.png")
        val foreground_ani = File(SettingManager.foregroundAniPath + "/fa_5.gif")
        val local_save_video_path = SettingManager.localSavePath + "/testvideo.mp4"
        FFMpegManager.requestMakeTestVideo(
            foreground_image,
            foreground_ani,
            local_save_video_path,
            this
        )
    }

    /**
     * The saved check runs asynchronously on an IO coroutine, so the method cannot report its
     * outcome and returns false in every case; MainActivity is started from the coroutine only if
     * checkCaptureMeKey accepts the pair.
     */
    private fun checkLogin(): Boolean {

        val sharedPreferences = getSharedPreferences("mySettings", Context.MODE_PRIVATE)
        // Both reads give null when the entry is absent, for example before the first successful
        // manual login.
        val savedCaptureMeKey = sharedPreferences.getString("captureMeKey", null)
        val savedCaptureMeKeyUuid = sharedPreferences.getString("captureMeKeyUuid", null)
        // The stored key is a credential, so only its presence is logged
        Log.i("face ai", "get key:" + (if (savedCaptureMeKey != null) "***" else null) + ", uuid:" + savedCaptureMeKeyUuid)
        // The key and the uuid saved with it at manual login are sent together, so both must be
        // present.
        if (savedCaptureMeKey != null && savedCaptureMeKeyUuid != null){
            val intent = Intent(this, MainActivity::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                val loginResult = checkCaptureMeKey(savedCaptureMeKey, savedCaptureMeKeyUuid)
                Log.i("face ai", "login result:" + loginResult)
                if (loginResult) {
                    startActivity(intent)
                }
            }

        }

        return false
    }

    /**
     * Shows the key panel and wires the login button; a failed check leaves the user on this
     * screen with a message and allows another try.
     */
    private fun startLogin() {
        var productKeyLayout = findViewById<ConstraintLayout>(R.id.loginPanel)
        productKeyLayout?.let {
            productKeyLayout.visibility = View.VISIBLE
        }

        val startup_thread = HandlerThread("Startup")
        startup_thread.start()
        val startup_handler = Handler(startup_thread.looper)

        val productKeyEditText = findViewById<EditText>(R.id.productKeyEditText)
        val loginImageButton = findViewById<ImageButton>(R.id.loginImageButton)
        loginImageButton?.let {
            loginImageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Shows the spinner and clears any earlier message before the check starts.
                    progressPanel?.let {
                        progressPanel?.visibility = View.VISIBLE
                    }
                    var errorString: String = ""
                    errorPanel?.let {
                        errorPanel?.visibility = View.GONE
                    }
                    errorTextView?.text = ""

                    val intent = Intent(this@StartupActivity, MainActivity::class.java)

                    // The network check and the preference write run off the main thread; only the
                    // final view updates go back to the UI thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        var loginResult: Boolean = false
                        val currentProductKey: String = productKeyEditText.text.toString()
                        // An empty key skips the server call; loginResult stays false, so the
                        // message is shown and no navigation happens.
                        if (currentProductKey == "") {
                            errorString = "未填寫金鑰"
                        } else {
                            // Each manual login makes a new random uuid, which is stored with the
                            // key so checkLogin can resend the same pair on later starts.
                            val uuidString = UUID.randomUUID().toString()
                            loginResult = checkCaptureMeKey(currentProductKey, uuidString)
                            Log.i("face ai", "login result:" + loginResult)
                            if (loginResult) {
                                errorString = "登入成功"

                                val sharedPreferences = getSharedPreferences("mySettings", Context.MODE_PRIVATE)
                                val editor = sharedPreferences.edit()
                                editor.putString("captureMeKey", currentProductKey)
                                editor.putString("captureMeKeyUuid", uuidString)
                                // commit writes synchronously, so the pair is saved before the UI
                                // thread starts MainActivity.
                                editor.commit()

                            }else {
                                errorString = "此金鑰登入失敗，請檢查金鑰或網路連線"
                            }
                        }

                        // The error panel is shown on success too, since it also carries the
                        // success text.
                        runOnUiThread {
                            errorTextView?.text = errorString
                            errorPanel?.visibility = View.VISIBLE
                            progressPanel?.visibility = View.GONE
                            if (loginResult) {
                                startActivity(intent)
                            }
                        }
                    }

                }
            })
        }

        errorPanel = findViewById<LinearLayout>(R.id.errorPanel)

        errorTextView = findViewById<TextView>(R.id.loginErrorTextView)

        progressPanel = findViewById<FrameLayout>(R.id.progressPanel)
    }

    /**
     * Logs only a masked key and returns the R.string.fail_login resource id for any input, since
     * loginResult is fixed to false.
     */
    private fun checkProductKey(inputProductKey: String): Int {

        Log.i("face ai", "login productkey:" + "***")

        val loginResult: Boolean = false
        Log.i("face ai", "login result1:" + loginResult)
        return R.string.fail_login
    }


    // Get all permission

    private fun checkPermissions(){
        // Login only begins when all four permissions are granted or the dialog has been answered
        // once; otherwise checkAllPermission has raised the dialog and onRequestPermissionsResult
        // calls back here.
        if (permissionsAnswered || checkAllPermission()) {
            // checkLogin returns false, so the key panel is shown even while a saved-key check may
            // still be running.
            if (!checkLogin()) {
                startLogin()
            }
        }
    }

    /**
     * Stops at the first missing permission, then requests all four together under
     * RequestManager.CAMERA_PERMISSION and returns false, so the caller waits for the answer.
     */
    private fun checkAllPermission(): Boolean {
        if (checkCameraPermission() &&
            checkMicrophonePermission() &&
            checkReadExternalStoragePermission() &&
            checkWifiStatePermission()
        ) {
            return true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE
                ),
                RequestManager.CAMERA_PERMISSION
            )
            return false

        }

    }

    /**
     * Each check below compares checkSelfPermission with PERMISSION_GRANTED for a single
     * permission.
     */
    private fun checkCameraPermission(): Boolean {
        // Whether the camera permission has been granted
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    }


    private fun checkMicrophonePermission(): Boolean {
        // Whether the microphone permission has been granted
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    }

    private fun checkReadExternalStoragePermission(): Boolean {
        // Whether the READ_EXTERNAL_STORAGE permission has been granted
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    }

    private fun checkWifiStatePermission(): Boolean {
        // Whether the ACCESS_WIFI_STATE permission has been granted
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED

    }



    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked. Any answer goes on to the login; a permission still
        // missing is asked for again by the camera screen that needs it.
        permissionsAnswered = true
        // With the flag now set, checkPermissions skips the request and proceeds to login, so the
        // dialog is not raised again in a loop after a denial.
        checkPermissions()
    }

}
