/*
 * Holds the app's settings and file paths in one process-wide object and keeps a plain key=value
 * settings file in the public Downloads folder in step with them. The init block fills in screen
 * size, orientation and built-in defaults. init(directoryPath, context) then runs once to set the
 * paths, choose a hardware address, create the settings file and resource folders when they are
 * absent, and finally load the file through readSettingFile and parseSetting. save writes the
 * current values back through generateSettingsFile. Missing folders are filled by background
 * HandlerThreads that copy drawable resources with copyResourceToFile, so those files may appear
 * only after init returns.
 */
package com.obnerio.captureme.utilities

import android.content.Context
import android.content.res.Resources
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import com.obnerio.captureme.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.util.Collections

/**
 * Keys in the settings file; generateSettingsFile and parseSetting spell the same keys as literals
 * rather than through these constants.
 */
const val EMAIL_FUNC = "email.enabled"
const val FACEBOOK_FUNC = "facebook.enabled"
const val PRINT_FUNC = "print.enabled"
const val RECORD_FUNC = "record.enabled"
const val DOWNLOAD_FUNC = "download.enabled"
const val QRCODE_FUNC = "qrcode.enabled"
const val AI_FUNC = "ai.enabled"

const val CAMERA_ID = "camera.id"
const val CAMERA_ORIENTATION = "camera.orientation"
const val SNAPSHOT_ORIENTATION = "snapshot.orientation"
const val ORIENTATION = "orientation"


const val EMAIL_SUBJECT = "email.subject"
const val EMAIL_TEXT = "email.text"
const val SNAPSHOT_FLIP = "snapshot.flip"

const val RECORD_FLIP = "record.flip"

const val FORGROUND_PICTURE_PATH = "pic.path"
const val FORGROUND_ANIMATION_PATH = "ani.path"

const val QRCODE_SERVER_URL = "qrcode.server.url"

const val FTP_SERVER_USERNAME = "ftp.server.username"
const val FTP_SERVER_PASSWORD = "ftp.server.password"
const val FTP_SERVER_IP = "ftp.server.ip"

const val LOCAL_SAVE_PATH = "local.save.path"

/**
 * Each name starts with a slash so it can be appended straight to a directory path.
 */
const val FOREGROUND_ANI_FOLDER_NAME = "/foreground_anis"
const val FOREGROUND_PIC_FOLDER_NAME = "/foreground_pics"

const val STICKER_FOLDER_NAME = "/sticker"

const val SETTING_FILE_NAME = "/settings.txt"
const val LOG_FILE_NAME = "/log.txt"
const val LOGIN_FILE_NAME = "/prk.dat"

object SettingManager {

    /**
     * Placeholder paths that init replaces before any file access.
     */
    var settingFilePath: String = "/data/data/com.example.catptureme/files/settings.txt"
    var stickerFolderPath: String = "/data/data/com.example.catptureme/files/sticker"
    var rootDirectory: String = ""
    var logFilePath: String = "/data/data/com.example.catptureme/files/log.txt"
    var defaultForgroundPicPath: String = ""
    var defaultForgroundAniPath: String = ""
    var loginFilePath: String = ""
    var macAddress: String = ""
    var cameraId: String = ""

    var captureCountdown: Long = 5000
    var recordCountdown: Long = 5000
    var resetCountdown: Long = 30000
    var qrcodeCountdown: Long = 30000

    var foregroundPicPath: String = ""
    var foregroundAniPath: String = ""
    var aiPicMalePortraitPath: String = ""
    var aiPicMaleLandscapePath: String = ""
    var aiPicFemalePortraitPath: String = ""
    var aiPicFemaleLandscapePath: String = ""

    var emailSubject: String = "CaptureMe"
    var emailText: String = ""
    var qrcodeServerURL: String = ""
    var localSavePath: String = ""
    var ftpServerIp: String = ""
    var ftpUsername: String = ""
    var ftpPassword: String = ""

    /**
     * These login values are neither written to nor read from the settings file.
     */
    var loginFtpServerIp: String = "203.0.113.10"
    var loginFtpUsername: String = "ftpuser#2"
    var loginFtpPassword: String = "YOUR_LOGIN_FTP_PASSWORD"

    var defaultExternalStoragePath: String = ""

    /**
     * Guards init so a second call, for example from another activity's onCreate, returns without
     * doing the work again.
     */
    private var isInitialized:Boolean = false
    var isSnapshotFlip: Boolean = false
    var snapshotOrientation: Int = 0
    var cameraOrientation: Int = 0
    var isRecordFlip: Boolean = false

    var canRecord: Boolean = true
    var canPrint: Boolean = true
    var canEmail: Boolean = true
    var canFacebook: Boolean = true
    var canQRCode: Boolean = true
    var canDownload: Boolean = true
    var canAi: Boolean = true

    /**
     * Each resource is copied into stickerFolderPath under its entry name plus an extension, so
     * file names follow the resource names.
     */
    private var stickers = arrayOf(
            R.drawable.sticker_1,
            R.drawable.sticker_2,
            R.drawable.sticker_3,
            R.drawable.sticker_4,
            R.drawable.sticker_5,
            R.drawable.sticker_6,
            R.drawable.sticker_7,
            R.drawable.sticker_8,
            R.drawable.sticker_9,
            R.drawable.sticker_10,
            R.drawable.sticker_11,
            R.drawable.sticker_12,
            R.drawable.sticker_13,
            R.drawable.sticker_14)


    private var pictures = arrayOf(
            R.drawable.fp_1,
            R.drawable.fp_2,
            R.drawable.fp_3,
            R.drawable.fp_4,
            R.drawable.fp_5,
            R.drawable.fp_6,
            R.drawable.fp_h_1,
            R.drawable.fp_h_2,
            R.drawable.fp_h_3,
            R.drawable.fp_h_4,
            R.drawable.fp_h_5,
            R.drawable.fp_h_6)

    private var animations = arrayOf(
            R.drawable.fa_1,
            R.drawable.fa_2,
            R.drawable.fa_3,
            R.drawable.fa_4,
            R.drawable.fa_5,
            R.drawable.fa_6,
            R.drawable.fa_h_1,
            R.drawable.fa_h_2,
            R.drawable.fa_h_3)

    /**
     * Each portrait array has a landscape twin with the same numbers in the same order, 10 entries
     * for the male pair and 30 for the female pair.
     */
    private var aiPicMalePortrait = arrayOf(
            R.drawable.p06,
            R.drawable.p08,
            R.drawable.p09,
            R.drawable.p10,
            R.drawable.p13,
            R.drawable.p19,
            R.drawable.p23,
            R.drawable.p26,
            R.drawable.p30,
            R.drawable.p36)

    private var aiPicMaleLandscape = arrayOf(
            R.drawable.l06,
            R.drawable.l08,
            R.drawable.l09,
            R.drawable.l10,
            R.drawable.l13,
            R.drawable.l19,
            R.drawable.l23,
            R.drawable.l26,
            R.drawable.l30,
            R.drawable.l36)

    private var aiPicFemalePortrait = arrayOf(
            R.drawable.p01,
            R.drawable.p02,
            R.drawable.p03,
            R.drawable.p04,
            R.drawable.p05,
            R.drawable.p07,
            R.drawable.p11,
            R.drawable.p12,
            R.drawable.p14,
            R.drawable.p15,
            R.drawable.p16,
            R.drawable.p17,
            R.drawable.p18,
            R.drawable.p20,
            R.drawable.p21,
            R.drawable.p22,
            R.drawable.p24,
            R.drawable.p25,
            R.drawable.p27,
            R.drawable.p28,
            R.drawable.p29,
            R.drawable.p31,
            R.drawable.p32,
            R.drawable.p33,
            R.drawable.p34,
            R.drawable.p35,
            R.drawable.p37,
            R.drawable.p38,
            R.drawable.p39,
            R.drawable.p40)

    private var aiPicFemaleLandscape = arrayOf(
            R.drawable.l01,
            R.drawable.l02,
            R.drawable.l03,
            R.drawable.l04,
            R.drawable.l05,
            R.drawable.l07,
            R.drawable.l11,
            R.drawable.l12,
            R.drawable.l14,
            R.drawable.l15,
            R.drawable.l16,
            R.drawable.l17,
            R.drawable.l18,
            R.drawable.l20,
            R.drawable.l21,
            R.drawable.l22,
            R.drawable.l24,
            R.drawable.l25,
            R.drawable.l27,
            R.drawable.l28,
            R.drawable.l29,
            R.drawable.l31,
            R.drawable.l32,
            R.drawable.l33,
            R.drawable.l34,
            R.drawable.l35,
            R.drawable.l37,
            R.drawable.l38,
            R.drawable.l39,
            R.drawable.l40)

    /**
     * Declared without initializers and assigned in the init block below, which runs when the
     * object is first used.
     */
    var resolutionWidth: Int
    var resolutionHeight: Int
    var isPortrait: Boolean

    init {
        // Uses the system-wide display metrics because no activity context exists when the object
        // is created.
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        resolutionWidth = displayMetrics.widthPixels
        resolutionHeight = displayMetrics.heightPixels
        // Built-in defaults that readSettingFile overwrites when the settings file has matching
        // lines.
        qrcodeServerURL = "http://www.photobooth.example"
        ftpServerIp = "203.0.113.10"
        ftpPassword = "YOUR_FTP_PASSWORD"
        ftpUsername = "ftpuser#1"
        // portrait when the screen is taller than wide
        isPortrait = resolutionHeight > resolutionWidth
    }

    /**
     * Called from FullscreenActivity.onCreate with the first external files directory.
     * defaultExternalStoragePath removes the app-specific suffix, so for example
     * /storage/emulated/0/Android/data/com.obnerio.captureme/files becomes /storage/emulated/0/.
     */
    internal fun init(directoryPath: String, context: Context){
        if(isInitialized) return
        // The settings file and the picture, animation and AI folders go under the public
        // Downloads folder, while stickers and the log go under the app directory.
        val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()

        rootDirectory = directoryPath
        defaultExternalStoragePath = directoryPath.replace("/Android/data/com.obnerio.captureme/files", "") + "/"

        settingFilePath = "$downloadPath/settings.txt"
        stickerFolderPath = "$directoryPath/sticker"
        logFilePath = "$directoryPath/log.txt"
        defaultForgroundPicPath = "$downloadPath/foreground_pics"
        defaultForgroundAniPath = "$downloadPath/foreground_anis"
        aiPicMalePortraitPath = "$downloadPath/aiPicMalePortraitPath"
        aiPicMaleLandscapePath = "$downloadPath/aiPicMaleLandscapePath"
        aiPicFemalePortraitPath = "$downloadPath/aiPicFemalePortraitPath"
        aiPicFemaleLandscapePath = "$downloadPath/aiPicFemaleLandscapePath"
        // The login file goes in the app's private data directory, not in external storage.
        loginFilePath = "${context.applicationInfo.dataDir}/prk.dat"

        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // The Wi-Fi address is used only if it is present, non-empty and different from the fixed
        // fallback string; otherwise the network interfaces are scanned.
        if(wifiInfo != null && wifiInfo.macAddress != null && wifiInfo.macAddress.isNotEmpty() && wifiInfo.macAddress != "02:00:00:00:00:00"){
            macAddress = wifiInfo.macAddress
        }
        else{
            macAddress = getNewMacAddr()
        }

        // Order matters here: the settings file is created with defaults before it is read, and
        // readSettingFile runs last so values in the file override the defaults.
        checkSettingsFile()
        checkStickersFile(context)
        checkPicturesFile(context)
        checkAnimationsFile(context)
        checkAiFile(context)
        readSettingFile()

        // Assigned after readSettingFile, so this value replaces any local.save.path read from the
        // file.
        localSavePath = rootDirectory

        isInitialized = true
    }

    /**
     * Looks for an interface named eth0, then wlan0, ignoring case. It returns the fixed fallback
     * string if neither exists or if anything throws, and an empty string if the chosen interface
     * has no hardware address.
     */
    private fun getNewMacAddr(): String{
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            var nif:NetworkInterface? = null
            var targetName: String

            // prefer the ethernet interface, fall back to wifi
            for (ni in all) {
                targetName = ni.name
                if(targetName.compareTo("eth0", true) == 0) {
                    nif = ni
                    break
                }
            }

            if (nif == null) {
                for(ni in all){
                    targetName = ni.name
                    if(targetName.compareTo("wlan0", true) == 0) {
                        nif = ni
                        break
                    }
                }
            }

            if (nif == null) {
                return "02:00:00:00:00:00"
            }

            val macBytes = nif.hardwareAddress
            if (macBytes == null) {
                return ""
            }

            val builder = StringBuilder()
            // Java's formatter prints a negative Byte as unsigned, so byte 0x0A gives "0A:" and
            // byte -1 gives "FF:".
            for (byte in macBytes) {
                builder.append(String.format("%02X:", byte))
            }

            // Drops the trailing colon, so "0A:FF:" becomes "0A:FF"; an empty address array stays
            // "".
            if (builder.isNotEmpty()) {
                builder.deleteCharAt(builder.length - 1)
            }
            return builder.toString()
        } catch (e: Exception) {
        }

        return "02:00:00:00:00:00"
    }

    /**
     * Passes every line of the file to parseSetting in file order, so a key that appears twice
     * keeps its last value. If the file is missing or unreadable, the failure is logged and the
     * fields keep their current values.
     */
    private fun readSettingFile(){
        try {
            val file = FileInputStream(settingFilePath)

            val inputAsString = InputStreamReader(file, Charsets.UTF_8).readLines()
            for (line in inputAsString) {
                // keep the ftp password out of the log
                val loggedLine = if (line.contains("ftp.server.password")) "ftp.server.password=***" else line
                Log.i("face ai", "read setting file " + loggedLine)
                parseSetting(line)
            }

            file.close()
        }
        catch (e:Exception){
            Log.e("Setting", "Failed to read setting file due to$e")
            LogManager.log("Failed to read setting file due to $e")
        }
    }

    /**
     * Rewrites the whole settings file from the current field values; nothing is merged with what
     * the file held before.
     */
    internal fun save(){
        generateSettingsFile()
    }

    /**
     * Acts only when the file does not exist: it creates the file, points the foreground paths at
     * the default folders and writes the current values. An existing file is left untouched.
     */
    private fun checkSettingsFile(){
        try {
            val file = File(settingFilePath)
            if(!file.exists()){
                file.createNewFile()
                // define some default foreground picture and animation folder
                foregroundPicPath = defaultForgroundPicPath
                foregroundAniPath = defaultForgroundAniPath

                // generate the setting file
                generateSettingsFile()
                Log.i("face ai", "generate setting file")
            }
        }catch(e:Exception){
            Log.e("Setting", "Failed to check setting file due to$e")
            LogManager.log("Failed to check setting file due to $e")
        }
    }

    /**
     * Copies stickers only when the folder is absent, so an existing folder, even an empty one, is
     * not refilled. The copy runs on another thread after this method returns.
     */
    private fun checkStickersFile(context: Context){
        try {
            val stickerFolder = File(stickerFolderPath)
            if(!stickerFolder.exists()){
                stickerFolder.mkdirs()
                generateStickers(context)
            }
        }catch(e:Exception){
            Log.e("Setting", "Failed to check sticker file due to$e")
            LogManager.log("Failed to check sticker file due to $e")
        }
    }

    /**
     * The four AI folders are checked independently, so only the missing ones are created and
     * filled.
     */
    private fun checkAiFile(context: Context){
        try {
            val malePorFolder = File(aiPicMalePortraitPath)
            if(!malePorFolder.exists()){
                malePorFolder.mkdirs()
                generateAiPicturesMalePortrait(context)
            }
            val maleLanFolder = File(aiPicMaleLandscapePath)
            if(!maleLanFolder.exists()){
                maleLanFolder.mkdirs()
                generateAiPicturesMaleLandscape(context)
            }
            val femalePorFolder = File(aiPicFemalePortraitPath)
            if(!femalePorFolder.exists()){
                femalePorFolder.mkdirs()
                generateAiPicturesFemalePortrait(context)
            }
            val femaleLanFolder = File(aiPicFemaleLandscapePath)
            if(!femaleLanFolder.exists()){
                femaleLanFolder.mkdirs()
                generateAiPicturesFemaleLandscape(context)
            }
        }catch(e:Exception){
            Log.e("Setting", "Failed to check ai folder due to$e")
            LogManager.log("Failed to check ai folder due to $e")
        }
    }

    /**
     * Same pattern as the sticker check: the bundled pictures are copied only when the default
     * folder does not exist yet.
     */
    private fun checkPicturesFile(context: Context){
        try {
            val picFolder = File(defaultForgroundPicPath)
            if(!picFolder.exists()){
                picFolder.mkdirs()
                generatePictures(context)
            }
        }catch(e:Exception){
            Log.e("Setting", "Failed to check picture folder due to$e")
            LogManager.log("Failed to check picture folder due to $e")
        }
    }

    private fun checkAnimationsFile(context: Context){
        try {
            val aniFolder = File(defaultForgroundAniPath)
            if(!aniFolder.exists()){
                aniFolder.mkdirs()
                generateAnimations(context)
            }
        }catch(e:Exception){
            Log.e("Setting", "Failed to check animation folder due to$e")
            LogManager.log("Failed to check animation folder due to $e")
        }
    }

    /**
     * Writes one key=value line per setting, with booleans as 1 or 0. parseSetting has no branch
     * for orientation, snapshot.flip or snapshot.orientation, so those three are written but not
     * read back.
     */
    private fun generateSettingsFile(){
        try {
            val sb = StringBuilder()
            sb.append("orientation=" + if(isPortrait) 1 else 0).appendln()
            sb.append("camera.id=" + cameraId).appendln()
            sb.append("pic.path=" + foregroundPicPath).appendln()
            sb.append("ani.path=" + foregroundAniPath).appendln()
            sb.append("qrcode.server.url=" +qrcodeServerURL).appendln()
            sb.append("ftp.server.ip=" + ftpServerIp).appendln()
            sb.append("ftp.server.username=" + ftpUsername).appendln()
            sb.append("ftp.server.password=" + ftpPassword).appendln()
            sb.append("local.save.path=" + localSavePath).appendln()
            sb.append("email.subject=" + emailSubject).appendln()
            sb.append("email.text=" + emailText).appendln()

            sb.append("snapshot.flip=" + (if(isSnapshotFlip) 1 else 0)).appendln()
            sb.append("snapshot.orientation=" + snapshotOrientation).appendln()
            sb.append("camera.orientation=" + cameraOrientation).appendln()
            sb.append("record.flip=" + (if(isRecordFlip) 1 else 0)).appendln()
            sb.append("record.enabled=" + (if(canRecord) 1 else 0)).appendln()
            sb.append("print.enabled=" + (if(canPrint)1 else 0)).appendln()
            sb.append("email.enabled=" + (if(canEmail)1 else 0)).appendln()
            sb.append("facebook.enabled=" + (if(canFacebook)1 else 0)).appendln()
            sb.append("qrcode.enabled=" + (if(canQRCode)1 else 0)).appendln()
            sb.append("download.enabled=" + (if(canDownload)1 else 0)).appendln()
            sb.append("ai.enabled=" + (if(canAi)1 else 0)).appendln()

            // append is false, so the file is truncated and replaced as a whole.
            val stream = FileOutputStream(settingFilePath, false)
            val text = sb.toString().toByteArray(Charsets.UTF_8)

            stream.write(text)
            stream.close()
        }
        catch(e:Exception){
            LogManager.log("Failed to save setting file due to $e")
            Log.e("Setting", "Failed to save setting file due to $e")
        }
    }

    /**
     * Starts a fresh HandlerThread for each call and copies the resources one by one on it, using
     * the context passed in from init.
     */
    private fun generateStickers(context: Context){
        val thread = HandlerThread("StickerThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in stickers)
                    {
                        copyResourceToFile(context, drawId, stickerFolderPath, ".png")
                    }
                    Log.d("Setting", "Copy stickers completed!.")
                    // Ends the looper after the loop so the thread can finish once this task is
                    // done.
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy stickers to $e")
                    Log.e("Setting", "Failed to copy stickers due to $e")
                }
            }
        })
    }

    private fun generatePictures(context: Context){
        val thread = HandlerThread("PictureThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in pictures)
                    {
                        copyResourceToFile(context, drawId, defaultForgroundPicPath, ".png")
                    }
                    Log.d("Setting", "Copy pictures completed!.")
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy pictures to $e")
                    Log.e("Setting", "Failed to copy pictures due to $e")
                }
            }
        })
    }

    /**
     * Copies the male portrait set into its folder as .jpg files; the three other AI methods
     * differ only in the array and the folder.
     */
    private fun generateAiPicturesMalePortrait(context: Context){
        val thread = HandlerThread("PictureThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in aiPicMalePortrait)
                    {
                        copyResourceToFile(context, drawId, aiPicMalePortraitPath, ".jpg")
                    }
                    Log.d("Setting", "Copy ai pictures completed!.")
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy ai pictures to $e")
                    Log.e("Setting", "Failed to copy ai pictures due to $e")
                }
            }
        })
    }

    private fun generateAiPicturesMaleLandscape(context: Context){
        val thread = HandlerThread("PictureThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in aiPicMaleLandscape)
                    {
                        copyResourceToFile(context, drawId, aiPicMaleLandscapePath, ".jpg")
                    }
                    Log.d("Setting", "Copy ai pictures completed!.")
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy ai pictures to $e")
                    Log.e("Setting", "Failed to copy ai pictures due to $e")
                }
            }
        })
    }

    private fun generateAiPicturesFemalePortrait(context: Context){
        val thread = HandlerThread("PictureThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in aiPicFemalePortrait)
                    {
                        copyResourceToFile(context, drawId, aiPicFemalePortraitPath, ".jpg")
                    }
                    Log.d("Setting", "Copy ai pictures completed!.")
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy ai pictures to $e")
                    Log.e("Setting", "Failed to copy ai pictures due to $e")
                }
            }
        })
    }

    private fun generateAiPicturesFemaleLandscape(context: Context){
        val thread = HandlerThread("PictureThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in aiPicFemaleLandscape)
                    {
                        copyResourceToFile(context, drawId, aiPicFemaleLandscapePath, ".jpg")
                    }
                    Log.d("Setting", "Copy ai pictures completed!.")
                    thread.quitSafely()
                } catch (e: Exception) {
                    LogManager.log("Failed to copy ai pictures to $e")
                    Log.e("Setting", "Failed to copy ai pictures due to $e")
                }
            }
        })
    }

    /**
     * Same pattern as the pictures, but the files get a .gif extension and go to the default
     * animation folder.
     */
    private fun generateAnimations(context: Context){
        val thread = HandlerThread("AnimationThread")
        thread.start()
        val handler = Handler(thread.looper)
        handler.post(object : Runnable{
            override fun run() {
                try {
                    for (drawId in animations)
                    {
                        copyResourceToFile(context, drawId, defaultForgroundAniPath, ".gif")
                    }
                    Log.d("Setting", "Copy animations completed!.")
                    thread.quitSafely()
                }
                catch (e:Exception){
                    LogManager.log("Failed to copy animations to $e")
                    Log.e("Setting", "Failed to copy animations due to $e")
                }
            }
        })
    }

    /**
     * Writes to targetFolderPath/entryName+extension, replacing any file already there; for
     * example, resource sticker_1 with ".png" becomes sticker_1.png. I/O errors propagate to the
     * caller.
     */
    @Throws(IOException::class)
    fun copyResourceToFile(context: Context, id:Int, targetFolderPath:String, extensionNameWithDot:String){
        val inputStream = context.resources.openRawResource(id)
        // name the file after the resource
        val fileName = context.resources.getResourceEntryName(id) + extensionNameWithDot
        val outputStream = FileOutputStream(File(targetFolderPath, fileName))

        // read data from input stream and write to output stream in a loop
        val byteArray = ByteArray(1024)
        try {
            var length: Int = inputStream.read(byteArray)
            // read returns -1 at the end of the stream, which stops the loop; each pass writes
            // only the bytes actually read.
            while (length > 0) {
                outputStream.write(byteArray, 0, length)
                length = inputStream.read(byteArray)
            }
        } finally {
            inputStream.close()
            outputStream.close()
        }
    }

    /**
     * Only 0 (landscape) and 1 (portrait) are accepted, and other values are ignored. The change
     * reaches the file only on the next save.
     */
    fun setOrientation(orientation:Int){
        if(orientation != 0 && orientation != 1) return
        isPortrait = orientation == 1
    }

    /**
     * Tests each key with contains against the whole line and takes the value by removing "key=",
     * so "email.subject=Hello" gives "Hello". Boolean keys are true only when the remaining text
     * is exactly "1", so "true" or "1 " reads as false.
     */
    private fun parseSetting(settingString:String){
        if(settingString.contains("camera.id")){
            cameraId = settingString.replace("camera.id=", "")
        }

        // The value on a pic.path line is not used; the line only resets foregroundPicPath to the
        // default folder, and ani.path does the same below.
        if(settingString.contains("pic.path")){
            foregroundPicPath = defaultForgroundPicPath
        }

        if(settingString.contains("ani.path")){
            foregroundAniPath = defaultForgroundAniPath
        }

        if(settingString.contains("qrcode.server.url")){
            qrcodeServerURL = settingString.replace("qrcode.server.url=", "")
        }

        // This value is later replaced in init, which assigns rootDirectory to localSavePath after
        // the file is read.
        if(settingString.contains("local.save.path")){
            localSavePath = settingString.replace("local.save.path=", "")
        }

        if(settingString.contains("email.subject")){
            emailSubject = settingString.replace("email.subject=", "")
        }

        if(settingString.contains("email.text")){
            emailText = settingString.replace("email.text=", "")
        }

        if(settingString.contains("ftp.server.ip")){
            ftpServerIp = settingString.replace("ftp.server.ip=", "")
        }

        if(settingString.contains("ftp.server.username")){
            ftpUsername = settingString.replace("ftp.server.username=", "")
        }

        if(settingString.contains("ftp.server.password")){
            ftpPassword = settingString.replace("ftp.server.password=", "")
        }

        if(settingString.contains("camera.orientation")){
            try {
                // A value that is not an integer, such as " 2" with a space, throws and is logged,
                // and cameraOrientation keeps its previous value.
                cameraOrientation = settingString.replace("camera.orientation=", "").toInt();
            }
            catch(e:Exception){
                Log.e("Setting", e.message!!)
            }
        }

        if(settingString.contains("record.flip")){
            // Only record.flip is parsed; the snapshot.flip line written by generateSettingsFile
            // has no matching branch.
            isRecordFlip = settingString.replace("record.flip=", "") == "1"
        }

        if(settingString.contains("record.enabled")){
            canRecord = settingString.replace("record.enabled=", "") == "1"
        }

        if(settingString.contains("print.enabled")){
            canPrint = settingString.replace("print.enabled=", "") == "1"
        }

        if(settingString.contains("email.enabled")){
            canEmail = settingString.replace("email.enabled=", "") == "1"
        }

        if(settingString.contains("facebook.enabled")){
            canFacebook = settingString.replace("facebook.enabled=", "") == "1"
        }

        if(settingString.contains("qrcode.enabled")){
            canQRCode = settingString.replace("qrcode.enabled=", "") == "1"
        }

        if(settingString.contains("download.enabled")){
            canDownload = settingString.replace("download.enabled=", "") == "1"
        }

        if(settingString.contains("ai.enabled")){
            canAi = settingString.replace("ai.enabled=", "") == "1"
        }
    }
}
