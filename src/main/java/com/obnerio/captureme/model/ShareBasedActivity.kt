/*
 * A base activity for a result screen that shares a captured image by print, Facebook, email, QR
 * code or local save, and offers AI edit modes. It keeps the idle-restart countdown from
 * RestartActivity. Subclasses call init after setting their layout, and supply the share content,
 * attachment, saved file and upload path through the abstract hooks. Most actions are wrapped in
 * actionTriggered and actionFinished, which show the progress panel and pause, then resume, the
 * countdown. A request made before isContentReady is true is stored in queueAction and replayed
 * once the subclass marks the content ready. FTP upload and cleanup run on a private HandlerThread
 * that lives from onCreate until after onDestroy's cleanup.
 */
package com.obnerio.captureme.model

import android.accounts.Account
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.print.PrintHelper

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.gmail.Gmail
import com.obnerio.captureme.AiActivity
import com.obnerio.captureme.MainActivity
import com.obnerio.captureme.R
import com.obnerio.captureme.aiMode
import com.obnerio.captureme.fromAi
import com.obnerio.captureme.gptPrompt
import com.obnerio.captureme.userFaceImage
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.GmailManager
import com.obnerio.captureme.utilities.RequestManager
import com.obnerio.captureme.utilities.SettingManager

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

/**
 * set of scopes required for using Gmail API
 * */
val EMAIL_SCOPES = listOf("https://www.googleapis.com/auth/gmail.compose", "https://www.googleapis.com/auth/gmail.send")

/*** Tag map for each share control tag ***/
val SHARE_EMAIL = "Share.Email"
val SHARE_FACEBOOK = "Share.Facebook"
val SHARE_QRCODE = "Share.QRCODE"
val SHARE_PRINT = "Share.Print"
val SHARE_LOCAL_SAVE = "Share.Local.Save"

/**
 * The layout must contain R.id.progressBarPanel, because actionTriggered and actionFinished look
 * it up and change it without null checks.
 */
abstract class ShareBasedActivity: RestartActivity() {
    /**
     * One manager is shared by the login callback and the share dialog callback; onActivityResult
     * forwards every result to it, which is how those callbacks get invoked.
     */
    private val facebookCallbackManager = CallbackManager.Factory.create()
    /**
     * Handler on the share thread; it is null before onCreate and after stopShareThread, and the
     * ?. calls skip posts at those times.
     */
    protected var shareHandler: Handler? = null
    private var shareHandlerThread: HandlerThread? = null
    var returnButton: ImageButton? = null
    /**
     * Names of the files this activity uploaded for QR codes. The list is only touched inside
     * tasks running on the share thread, and onDestroy deletes each one from the FTP server.
     */
    internal var ftpList: MutableList<String> = ArrayList()
    private var emailSharePanel: LinearLayout? = null
    private var receiveEmailText: EditText? = null
    private var cancelSendEmailButton: Button? = null
    private var sendEmailButton: Button? = null
    /**
     * The account and recipient are kept across the Gmail consent round trip so onActivityResult
     * can send again without asking.
     */
    private var googleSignInAccount: GoogleSignInAccount? = null
    private var receiveEmailAddress: String? = null
    /**
     * Tag of a single action requested before the content was ready; a later request overwrites
     * it, so only the last one is replayed.
     */
    private var queueAction: String? = null
    /**
     * Reports only that a network is connected, not that it can reach the services used below.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    private fun resumeAction(string: String) {
        when (string) {
            SHARE_EMAIL -> generateMail()
            SHARE_FACEBOOK -> generateFacebook()
            SHARE_PRINT -> generatePrint()
            SHARE_QRCODE -> generateQrcode()
            SHARE_LOCAL_SAVE -> generateLocalSave()
        }
    }

    /**
     * Setting true posts the queued action to the main looper, so it runs after the caller's
     * current work rather than inside the setter; the queue is emptied only once that action has
     * run. Setting false only stores the flag.
     */
    protected var isContentReady = false
        set(readyFlag) {
            field = readyFlag
            if (readyFlag) {
                if (!queueAction.isNullOrEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        resumeAction(queueAction!!)
                        queueAction = null
                    }
                }
            }
        }

    /**
     * The share thread is created here so shareHandler exists before any share button from init
     * can be pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startShareThread()

    }

    /**
     * Must run after the layout is set. Buttons missing from the layout are skipped by the safe
     * calls, and each present one is shown only if its SettingManager flag allows it. Every click
     * calls onButtonPressed first, so subclasses can react to any button.
     */
    protected fun init() {
        val controlPanelButtons = findViewById<LinearLayout>(R.id.controlPanel)

        val printButton = findViewById<ImageButton>(R.id.printButton)
        printButton?.visibility = if(SettingManager.canPrint) View.VISIBLE else View.GONE
        printButton?.setOnClickListener{
            onButtonPressed()
            generatePrint()
        }

        val facebookButton = findViewById<ImageButton>(R.id.facebookButton)
        facebookButton?.visibility = if(SettingManager.canFacebook) View.VISIBLE else View.GONE
        facebookButton?.setOnClickListener{
            onButtonPressed()
            generateFacebook()
        }

        val mailButton = findViewById<ImageButton>(R.id.mailButton)
        mailButton?.visibility = if(SettingManager.canEmail) View.VISIBLE else View.GONE
        mailButton?.setOnClickListener{
            onButtonPressed()
            generateMail()
        }

        val qrCodeButton = findViewById<ImageButton>(R.id.qrcodeButton)
        qrCodeButton?.visibility = if(SettingManager.canQRCode) View.VISIBLE else View.GONE
        qrCodeButton?.setOnClickListener{
            onButtonPressed()
            generateQrcode()
        }

        val localSaveButton = findViewById<ImageButton>(R.id.localSaveButton)
        localSaveButton?.visibility = if(SettingManager.canDownload) View.VISIBLE else View.GONE
        localSaveButton?.setOnClickListener{
            onButtonPressed()
            generateLocalSave()
        }

        // The AI panel is wired inside try, so a layout without it only logs an error. An
        // exception here skips all remaining AI wiring, while the return and email wiring below
        // still runs.
        try {
            val aiButton = findViewById<ImageButton>(R.id.aiButton)
            val controlPanelButtonsAi = findViewById<LinearLayout>(R.id.controlPanelAi)
            controlPanelButtonsAi.visibility = View.GONE

            val aiReturnButton = findViewById<ImageButton>(R.id.aiButton1)
            val aiMaleButton = findViewById<ImageButton>(R.id.aiButtonMale)
            val aiFemaleButton = findViewById<ImageButton>(R.id.aiButtonFemale)
            val aiKissButton = findViewById<ImageButton>(R.id.aiButtonKiss)
            val aiHugButton = findViewById<ImageButton>(R.id.aiButtonHug)
            val aiFightButton = findViewById<ImageButton>(R.id.aiButtonFight)
            val aiWindButton = findViewById<ImageButton>(R.id.aiButtonWind)
            val aiGhibliButton = findViewById<ImageButton>(R.id.aiButtonGhibli)
            val aiChangeJobButton = findViewById<ImageButton>(R.id.aiButtonJob)
            val aiChatButton = findViewById<ImageButton>(R.id.aiButtonChat)

            // The AI button swaps the main control panel for the AI panel and the return button
            // swaps them back; the other AI buttons call generateAI with a mode name.
            if (SettingManager.canAi) {
                aiButton?.visibility = View.VISIBLE
                aiButton?.setOnClickListener {
                    onButtonPressed()
                    controlPanelButtons.visibility = View.GONE
                    controlPanelButtonsAi.visibility = View.VISIBLE
                }
                aiReturnButton?.setOnClickListener{
                    onButtonPressed()
                    controlPanelButtons.visibility = View.VISIBLE
                    controlPanelButtonsAi.visibility = View.GONE
                }
                aiMaleButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("male")
                }
                aiFemaleButton?.visibility = View.VISIBLE
                aiFemaleButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("female")
                }
                aiGhibliButton?.setOnClickListener {
                    onButtonPressed()
                    // generateAI only records the mode, so the shared gptPrompt is set to a fixed
                    // instruction before it is called.
                    gptPrompt = "請幫我把提供的圖片轉變為吉卜力風格 (Studio Ghibli)，並保持圖片的構圖、動作。"
                    generateAI("gptImage")
                }
                aiChangeJobButton?.setOnClickListener {
                    onButtonPressed()

                    // Pauses the idle countdown while the dialog waits for input; Cancel restarts
                    // it, and OK leaves that to the actionFinished inside generateAI.
                    stopTimer()

                    // 建立對話框
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    val inflater: LayoutInflater = this.layoutInflater
                    val dialogView: View = inflater.inflate(R.layout.dialog_input, null)

                    val editText: EditText =
                        dialogView.findViewById<EditText>(R.id.editTextUserInput)

                    builder.setView(dialogView)
                        .setTitle("請輸入職業")
                        .setPositiveButton(
                            "OK"
                        ) { dialog: DialogInterface?, id: Int ->
                            // 使用者輸入完成後，取得輸入內容
                            val userInput: String = editText.getText().toString()
                            println("User input: $userInput")
                            // The typed text is appended to a fixed prompt; empty input is passed
                            // through as well.
                            gptPrompt = "將圖片裡人物的職業換成$userInput"
                            generateAI("gptImage")
                        }
                        .setNegativeButton(
                            "取消"
                        ) { dialog: DialogInterface, id: Int ->
                            dialog.cancel()
                            startTimer()
                        }
                    // 建立並顯示對話框
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
                aiKissButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("kiss")
                }
                aiHugButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("hug")
                }
                aiFightButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("fight")
                }
                aiWindButton?.setOnClickListener {
                    onButtonPressed()
                    generateAI("wind")
                }
                aiChatButton?.setOnClickListener {
                    onButtonPressed()

                    // Same dialog flow as the job change above, except that the typed text becomes
                    // the whole prompt.
                    stopTimer()

                    // 建立對話框
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    val inflater: LayoutInflater = this.layoutInflater
                    val dialogView: View = inflater.inflate(R.layout.dialog_input, null)

                    val editText: EditText =
                        dialogView.findViewById<EditText>(R.id.editTextUserInput)

                    builder.setView(dialogView)
                        .setTitle("請輸入您希望AI如何修改您的照片")
                        .setPositiveButton(
                            "OK"
                        ) { dialog: DialogInterface?, id: Int ->
                            // 使用者輸入完成後，取得輸入內容
                            val userInput: String = editText.getText().toString()
                            println("User input: $userInput")
                            gptPrompt = userInput
                            generateAI("gptImage")
                        }
                        .setNegativeButton(
                            "取消"
                        ) { dialog: DialogInterface, id: Int ->
                            dialog.cancel()
                            startTimer()
                        }
                    // 建立並顯示對話框
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }

            } else {
                aiButton?.visibility = View.GONE
            }
        }
        catch(e:Exception){
            Log.e("face ai","init ai layout error $e")
        }

        // Clears fromAi and, like restart, opens MainActivity with CLEAR_TOP and passes the
        // Foreground extra on.
        val returnButton = findViewById<ImageButton>(R.id.returnButton)
        this.returnButton = returnButton
        returnButton?.setOnClickListener {
            fromAi = false
            val returnIntent = Intent(this, MainActivity::class.java)
            returnIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val bundle = intent.extras
            val fg: String? = bundle?.getString("Foreground")
            if(!fg.isNullOrEmpty()){
                returnIntent.putExtra("Foreground", fg)
            }
            startActivity(returnIntent)
        }

        emailSharePanel = findViewById(R.id.emailSharePanel)
        receiveEmailText = findViewById(R.id.receiveEmailText)
        cancelSendEmailButton = findViewById(R.id.cancelSendEmailButton)
        // Hides the email panel, clears the typed address and resumes the countdown that
        // generateMail paused.
        cancelSendEmailButton?.setOnClickListener {
            emailSharePanel?.visibility = View.GONE
            receiveEmailText?.setText("")
            startTimer()
        }
        sendEmailButton = findViewById(R.id.sendEmailButton)
        // Uses the account stored by generateMail before it showed this panel, so
        // googleSignInAccount must already be set. The typed address is passed on without
        // validation.
        sendEmailButton?.setOnClickListener{
            sendEmail(googleSignInAccount?.account!!, receiveEmailText?.editableText.toString())
            emailSharePanel?.visibility = View.GONE
            receiveEmailText?.setText("")
        }


    }

    protected open fun onButtonPressed() {}

    /**
     * Shows the progress panel and pauses the idle countdown. actionFinished undoes both, so every
     * path after this call has to reach actionFinished, or the panel stays up and the restart
     * timer never resumes.
     */
    open fun actionTriggered() {
        val progressBarPanel = findViewById<ViewGroup>(R.id.progressBarPanel)
        progressBarPanel.visibility = View.VISIBLE
        stopTimer()
    }

    open fun actionFinished() {
        val progressBarPanel = findViewById<ViewGroup>(R.id.progressBarPanel)
        progressBarPanel.visibility = View.GONE
        startTimer()
    }

    protected fun generatePrint() {
        actionTriggered()

        // While the content is not ready the progress panel stays visible and the tag is queued;
        // the isContentReady setter calls this method again later.
        if (!isContentReady) {
            queueAction = SHARE_PRINT
            return
        }

        if (!PrintHelper.systemSupportsPrint()) {
            Toast.makeText(this, R.string.no_printer, Toast.LENGTH_SHORT).show()
            actionFinished()
        }
        else {
            val printManager = PrintHelper(this)
            printManager.scaleMode = PrintHelper.SCALE_MODE_FIT
            printManager.colorMode = PrintHelper.COLOR_MODE_COLOR
            printManager.orientation = if (SettingManager.isPortrait) PrintHelper.ORIENTATION_PORTRAIT else
                PrintHelper.ORIENTATION_LANDSCAPE
            // Prints CaptureManager.editedBitmap scaled to fit the page; the printBitmap
            // completion callback ends the action.
            if (CaptureManager.editedBitmap != null) {
                val bitmap = CaptureManager.editedBitmap
                printManager.printBitmap ("CaptureMe", bitmap!!) {
                    actionFinished()
                }
            } else {
                Toast.makeText(this, R.string.fail_print, Toast.LENGTH_SHORT).show()
                actionFinished()
            }
        }
    }

    /**
     * Needs an existing Facebook access token and reports the feature as unset when there is none.
     * An expired token starts a login that opens the share dialog on success.
     */
    protected fun generateFacebook() {
        actionTriggered()

        if (!isContentReady) {
            queueAction = SHARE_FACEBOOK
            return
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null) {
            Toast.makeText(this, R.string.unset_facebook, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        if (accessToken.isExpired) {
            val loginManager = LoginManager.getInstance()
            // Every outcome unregisters this login callback so a later login does not fire it
            // again; the results themselves arrive through onActivityResult and
            // facebookCallbackManager.
            loginManager.registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult>
            {
                override fun onSuccess(loginResult: LoginResult?) {
                    Log.d("Share", "Login facebook successfully.")
                    LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
                    showFacebookDialog()
                }

                override fun onCancel() {
                    Log.d("Share", "User has cancelled logging to facebook.")
                    LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
                    actionFinished()
                }

                override fun onError(exception : FacebookException) {
                    Log.e("Share", "Failed to login to facebook due to " + exception)
                    LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
                    actionFinished()
                }
            })
            // Only the email permission is requested for the renewed login.
            loginManager.logIn(this, mutableListOf("email"))
        }
        else {
            showFacebookDialog()
        }
    }

    /**
     * If canShow is false the action ends at once; otherwise FacebookShareCallback, registered on
     * the same manager, handles the outcome.
     */
    private fun showFacebookDialog() {
        val shareContent = generateFacebookContent()
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(facebookCallbackManager, FacebookShareCallback())
        if (shareDialog.canShow(shareContent)) {
            shareDialog.show(shareContent)
        }
        else {
            Log.e("Share", "Can't show facebook share dialog.")
            Toast.makeText(this, R.string.fail_facebook_share, Toast.LENGTH_SHORT).show()
            actionFinished()
        }
    }

    /**
     * Unlike the other actions this shows no progress panel; it restarts the countdown and only
     * opens the recipient panel, and sendEmail does the sending. Its failure paths therefore
     * return with just a toast, since nothing was paused.
     */
    protected fun generateMail() {
        restartTimer()

        if (!isContentReady) {
            queueAction = SHARE_EMAIL
            return
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            Log.e("Share", "No network. Send gmail failed.")
            return
        }

        val acc = GoogleSignIn.getLastSignedInAccount(this)
        // A sign-in with no account, or an expired one, is handled the same as no sign-in.
        if (acc == null || acc.account == null || acc.isExpired) {
            Toast.makeText(this, R.string.unset_email, Toast.LENGTH_SHORT).show()
            Log.e("Share", "No setting. Send gmail gailed.")
            return
        }
        googleSignInAccount = acc
        emailSharePanel?.visibility = View.VISIBLE
        // The countdown stays paused while the address is typed; Cancel resumes it, and Send
        // resumes it through sendEmail's actionFinished.
        stopTimer()
    }

    /**
     * Builds a Gmail client authorised for EMAIL_SCOPES with the signed-in account and 180000 ms
     * (3 minute) timeouts, then hands the message to GmailManager. The outcome comes back through
     * GmailManager's LiveData rather than a return value.
     */
    private fun sendEmail(gsa: Account, recipient: String) {
        actionTriggered()
        val transport = AndroidHttp.newCompatibleTransport()
        val requestFactory = transport.createRequestFactory { request ->
            request.writeTimeout = 180000
            request.connectTimeout = 180000
            request.readTimeout = 180000
        }
        val jsonFactory = JacksonFactory.getDefaultInstance()
        val credential = GoogleAccountCredential.usingOAuth2(applicationContext, EMAIL_SCOPES)
            .setBackOff(ExponentialBackOff())
        credential.selectedAccount = gsa

        val service = Gmail.Builder(requestFactory.transport, jsonFactory, credential)
            .setApplicationName(resources.getString(R.string.app_name))
            .build()

        // When consent is needed, the recipient is saved and the consent screen is launched with
        // EMAIL_PERMISSION. This observer removes itself and resets the value to null so the
        // intent is not handled twice; onActivityResult sends again.
        GmailManager.recoverableIntent.observe(this, Observer { intent ->
            if (intent != null) {
                receiveEmailAddress = recipient
                startActivityForResult(intent, RequestManager.EMAIL_PERMISSION)
                GmailManager.recoverableIntent.removeObservers(this)
                GmailManager.recoverableIntent.value = null
            }
        })

        // Resetting isFinished to false matters because LiveData delivers its current value to a
        // new observer at once, so a stale true would end the next send immediately.
        GmailManager.isFinished.observe(this, Observer { finished ->
            if (finished) {
                Toast.makeText(this,
                    if(GmailManager.isLastSuccess) R.string.ok_email else R.string.fail_email, Toast.LENGTH_SHORT).show()
                GmailManager.isFinished.removeObservers(this)
                GmailManager.isFinished.value = false
                actionFinished()
            }
        })

        // A null or missing attachment from the subclass hook ends the action with a failure toast
        // instead of sending.
        val fileToUpload = generateEmailAttachment()

        val account = credential.selectedAccountName
        if (fileToUpload == null || !fileToUpload.exists()) {
            Log.e("Share", "Send email failed due to no image file is created.")
            Toast.makeText(this, R.string.fail_email, Toast.LENGTH_SHORT).show()
            actionFinished()
        }
        else {
            // "me" is the Gmail API alias for the authorised user.
            GmailManager.sendMessage(service, "me", recipient, account, SettingManager.emailSubject, SettingManager.emailText, fileToUpload)
        }
    }

    /**
     * Needs a QR server URL, an FTP host and an FTP username; the password may be empty. The
     * upload runs on the share thread. On success a QR code links to the uploaded file name under
     * the server's /img/ path, and a countdown runs before the panel hides.
     */
    protected fun generateQrcode() {
        actionTriggered()

        if (!isContentReady) {
            queueAction = SHARE_QRCODE
            return
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        if (SettingManager.qrcodeServerURL.isNullOrEmpty() ||
            SettingManager.ftpServerIp.isNullOrEmpty() ||
            SettingManager.ftpUsername.isNullOrEmpty()
        ) {
            Toast.makeText(this, R.string.unset_qrcode, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        val progressPanel = findViewById<FrameLayout>(R.id.progressPanel)
        progressPanel?.visibility = View.VISIBLE
        shareHandler?.post {
            // getFileName is the subclass hook giving the local file path to upload.
            val filename = getFileName()
            var rs = false
            try {
                val ftpClient = FTPManager()
                val ftpConnect = ftpClient.connect(SettingManager.ftpServerIp,
                    SettingManager.ftpUsername,
                    SettingManager.ftpPassword)
                if (ftpConnect) {
                    rs = ftpClient.uploadFile(filename)
                    ftpClient.closeFTP()
                }
            }
            catch(e:Exception) {
                Log.e("Share", "Failed to ftp upload due to $e")
            }
            // rs stays false when the connection fails or any exception is thrown; the UI updates
            // that follow are posted back to the main looper.
            if (!rs) {
                Toast.makeText(this, R.string.fail_qrcode, Toast.LENGTH_SHORT).show()
                Handler(Looper.getMainLooper()).post {
                    actionFinished()
                }
            }
            else {
                val upload = File(filename)
                // Recorded so onDestroy removes this upload from the server.
                ftpList.add(upload.name)
                Handler(Looper.getMainLooper()).post {
                    val uri = "${SettingManager.qrcodeServerURL}/img/${upload.name}"
                    // Encodes the link as a QR bitmap with a 500-pixel dimension.
                    val qrgEncoder = QRGEncoder(uri, null, QRGContents.Type.TEXT, 500)
                    val qrBitmap = qrgEncoder.bitmap
                    val qrImage = findViewById<ImageView>(R.id.qrcodeImageView)
                    qrImage?.setImageBitmap(qrBitmap)
                    val qrCount = findViewById<TextView>(R.id.qrcodeCountdownTextView)
                    qrCount?.text = SettingManager.qrcodeCountdown.toString()
                    val qrPanel = findViewById<LinearLayout>(R.id.qrcodePanel)
                    qrPanel.visibility = View.VISIBLE
                    progressPanel?.visibility = View.GONE

                    // qrcodeCountdown is in milliseconds; the label shows whole seconds left, so
                    // 29500 ms shows 29.
                    val timer = object: CountDownTimer(SettingManager.qrcodeCountdown, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            qrCount.text = (millisUntilFinished/1000).toInt().toString()
                        }

                        override fun onFinish() {
                            qrPanel.visibility = View.INVISIBLE
                            actionFinished()
                        }
                    }.start()

                    val qrCloseButton = findViewById<ImageButton>(R.id.qrcodeCloseButton)
                    // Closing early cancels the timer and runs onFinish directly, so the panel
                    // hides and actionFinished runs once.
                    qrCloseButton.setOnClickListener {
                        timer.cancel()
                        timer.onFinish()
                    }
                }
            }
        }
    }

    /**
     * localSaveFile is the subclass hook that writes the image and returns its path; null or empty
     * counts as failure, and actionFinished runs on both outcomes.
     */
    private fun generateLocalSave() {
        actionTriggered()

        if (!isContentReady) {
            queueAction = SHARE_LOCAL_SAVE
            return
        }

        if (SettingManager.localSavePath.isNullOrEmpty()) {
            Toast.makeText(this, R.string.unset_local_save, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        val path = localSaveFile()
        if (path.isNullOrEmpty()) {
            Toast.makeText(this, R.string.fail_local_save, Toast.LENGTH_SHORT).show()
        }
        else {
            CaptureManager.localSavedFilePath = path
            Toast.makeText(this, R.string.ok_local_save, Toast.LENGTH_SHORT).show()
        }
        actionFinished()
    }

    /**
     * Stores the mode in aiMode and saves the image as generateLocalSave does. The saved path goes
     * into userFaceImage unless fromAi is set, and then AiActivity opens. AiActivity is started
     * after any failed save as well.
     */
    fun generateAI(mode: String) {
        actionTriggered()

        aiMode = mode
        if (!isContentReady) {
            queueAction = SHARE_LOCAL_SAVE
            return
        }

        if (SettingManager.localSavePath.isNullOrEmpty()) {
            Toast.makeText(this, R.string.unset_local_save, Toast.LENGTH_SHORT).show()
            actionFinished()
            return
        }

        val path = localSaveFile()
        if (path.isNullOrEmpty()) {
            Toast.makeText(this, R.string.fail_local_save, Toast.LENGTH_SHORT).show()
        }
        else {
            CaptureManager.localSavedFilePath = path

            Log.i("face ai","ai saved: $path")
            // While fromAi is set, userFaceImage keeps the path saved before it was set.
            if (!fromAi) userFaceImage = path
        }

        val intent = Intent(this, AiActivity::class.java)
        startActivity(intent)

        actionFinished()
    }

    /**
     * Writes CaptureManager.editedBitmap as a quality-100 JPEG to the file named by
     * CaptureManager.getImageFileName(dir) and returns that file; any exception returns null. With
     * a null editedBitmap, the created file is returned empty.
     */
    protected fun saveBitmapImage(dir: String): File? {
        try {
            val imageFile = File (CaptureManager.getImageFileName(dir))
            imageFile.createNewFile()
            Log.i("Share", "Saving image: " + imageFile.absolutePath)
            val fos = FileOutputStream (imageFile.absolutePath)
            CaptureManager.editedBitmap?.compress (Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return imageFile
        }
        catch (e: Exception) {
            Log.e("Share", "Save image failed due to $e")
            return null
        }
    }

    /**
     * Deletion and shutdown are posted so the network calls stay off the main thread. Each upload
     * gets its own FTP connection, and the thread is quit from the main looper only after the list
     * has been processed.
     */
    override fun onDestroy() {
        super.onDestroy()

        shareHandler?.post{
            if (ftpList.isNotEmpty()) {
                for (f in  ftpList) {
                    try {
                        val ftpClient = FTPManager()
                        val ftpConnect = ftpClient.connect(SettingManager.ftpServerIp,
                            SettingManager.ftpUsername,
                            SettingManager.ftpPassword)
                        if (ftpConnect) {
                            // A refused delete still closes its connection.
                            ftpClient.deleteFile(f)
                            ftpClient.closeFTP()
                        }
                    } catch (e:Exception) {
                        Log.e("Share", "Failed to ftp delete due to $e")
                    }
                }
                ftpList.clear()
            }

            Handler(Looper.getMainLooper()).post {
                stopShareThread()
            }
        }
    }

    private fun startShareThread() {
        shareHandlerThread = HandlerThread("ShareThread")
        shareHandlerThread?.start()
        // start must come first, because the HandlerThread's looper is only available once the
        // thread is running.
        shareHandler = Handler(shareHandlerThread!!.looper)
    }

    fun stopShareThread() {
        // quitSafely lets the tasks already queued, including the onDestroy cleanup, finish before
        // the looper exits.
        shareHandlerThread?.quitSafely()
        shareHandlerThread = null
        shareHandler = null
    }

    /**
     * Each outcome ends the action with actionFinished; success and error also show a toast.
     */
    private inner class FacebookShareCallback : FacebookCallback<Sharer.Result>
    {
        override fun onSuccess(result: Sharer.Result?) {
            Log.d("Share", "Share to Facebook successfully.")
            Toast.makeText(this@ShareBasedActivity, R.string.ok_facebook_share, Toast.LENGTH_SHORT).show()
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
            actionFinished()
        }

        override fun onCancel() {
            Log.d("Share", "User has cancelled sharing to Facebook.")
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
            actionFinished()
        }

        override fun onError(error : FacebookException?) {
            Log.e("Share", "Failed to share to Facebook due to $error")
            Toast.makeText(this@ShareBasedActivity, R.string.fail_facebook_share, Toast.LENGTH_SHORT).show()
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager)
            actionFinished()
        }
    }

    /**
     * Every result goes to the Facebook callback manager first, and a cancelled result stops
     * there. After Gmail consent, a fresh sign-in lookup sends again to the saved recipient, or
     * reopens the email panel if none was saved.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_CANCELED) {
            return
        }

        if (requestCode == RequestManager.EMAIL_PERMISSION)
        {
            Log.d("Share", "Email permission has granted. Send again")
            val acc = GoogleSignIn.getLastSignedInAccount(this)
            if (acc != null && acc.account != null)
            {
                googleSignInAccount = acc
                if (!receiveEmailAddress.isNullOrEmpty()) {
                    sendEmail(googleSignInAccount!!.account!!, receiveEmailAddress!!)
                    receiveEmailAddress = null
                }
                else{
                    emailSharePanel?.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Subclass hooks: the share dialog content, the email attachment, the local save (returning
     * its path or null) and the file path to upload over FTP.
     */
    abstract fun generateFacebookContent() : ShareContent<*, *>
    abstract fun generateEmailAttachment() : File?
    abstract fun localSaveFile() : String?
    abstract fun getFileName() : String?
}
