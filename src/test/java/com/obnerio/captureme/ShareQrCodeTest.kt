/*
 * Tests the share screens' QR code flow against an in-process Apache FtpServer. Each test's setup
 * starts a passive-only server with one user whose home is a temporary folder, and teardown stops
 * it. The tests click the QR button, pump the main looper with waitFor and idle while the upload
 * finishes, and decode the QR bitmap with ZXing. They then check which files are in the server's
 * home.
 */
package com.obnerio.captureme

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obnerio.captureme.model.FTPManager
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.time.Duration
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The QR code job against a real FTP server (Apache FtpServer) on 127.0.0.1:21, FTPManager's port. Like a server
 * that a device behind NAT reaches, it cannot open data connections back to the device (active mode).
 */
@RunWith(RobolectricTestRunner::class)
class ShareQrCodeTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var home: File
    private lateinit var server: FtpServer
    /**
     * Compared only as text in the decoded QR codes; nothing here listens on this address.
     */
    private val url = "http://127.0.0.1:8080/booth"

    @Before
    fun startFtpServer() {
        home = tmp.newFolder("ftp")
        val users = PropertiesUserManagerFactory().createUserManager()
        // Without WritePermission the server refuses stores and deletes, so both the upload and
        // the later cleanup of the file depend on it.
        users.save(BaseUser().apply { name = "booth"; password = "secret"; homeDirectory = home.path; authorities = listOf(WritePermission()) })
        server = FtpServerFactory().apply {
            userManager = users
            // The listener rejects PORT, so uploads pass only if the client opens passive data
            // connections.
            val passiveOnly = DataConnectionConfigurationFactory().apply { isActiveEnabled = false }.createDataConnectionConfiguration()
            addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 21; dataConnectionConfiguration = passiveOnly }.createListener())
        }.createServer()
        server.start()
        // JUnit runs AppTest.firstRun, the superclass @Before, ahead of this method; firstRun
        // resets SettingManager, so these settings must be written here and not earlier.
        SettingManager.ftpServerIp = "127.0.0.1"
        SettingManager.ftpUsername = "booth"
        SettingManager.ftpPassword = "secret"
        SettingManager.qrcodeServerURL = url
    }

    @After
    fun stopFtpServer() = server.stop()

    /**
     * Copies the view's bitmap into ARGB ints for RGBLuminanceSource, which makes it greyscale;
     * HybridBinarizer then turns it to black and white for QRCodeReader. If no code is found,
     * decode throws and the test fails.
     */
    private fun qrText(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun qrCodeUploadsThePhotoShowsItsUrlAndLeavingDeletesIt() {
        // setup() runs create, start and resume; the controller is kept so this screen can be
        // destroyed by hand further down.
        val controller = Robolectric.buildActivity(ShareActivity::class.java, shareIntent()).setup()
        val activity = controller.get()
        activity.click(R.id.qrcodeButton)
        waitFor { activity.shown(R.id.qrcodePanel) }
        // single() also asserts that exactly one file reached the server, at the top of the user's
        // home.
        val uploaded = home.listFiles()!!.single()
        assertEquals("jpg", uploaded.extension)
        // The QR text adds "/img/" and the file name to the configured URL, even though the file
        // itself lands at the top of the home folder.
        assertEquals("$url/img/${uploaded.name}", qrText(activity.findViewById(R.id.qrcodeImageView)))
        assertEquals("30", activity.findViewById<TextView>(R.id.qrcodeCountdownTextView).text.toString())
        // Moves the paused main looper's clock ahead 10 seconds without real waiting; the
        // countdown goes from 30 to 20, one step per second.
        idle(Duration.ofSeconds(10))
        assertEquals("20", activity.findViewById<TextView>(R.id.qrcodeCountdownTextView).text.toString())
        activity.click(R.id.qrcodeCloseButton)
        assertFalse(activity.shown(R.id.qrcodePanel))
        assertFalse(activity.shown(R.id.progressBarPanel))

        // Second round: this time the panel is left open until the countdown runs out.
        activity.click(R.id.qrcodeButton)
        waitFor { activity.shown(R.id.qrcodePanel) }
        // After 30 seconds of looper time the countdown has ended and both panels are hidden
        // without a click.
        idle(Duration.ofSeconds(30))
        assertFalse(activity.shown(R.id.qrcodePanel) || activity.shown(R.id.progressBarPanel))
        controller.pause().stop().destroy()
        // Polled, because the server file may be removed only after destroy has returned; a file
        // still there after 20 seconds fails the test.
        waitFor { home.listFiles()!!.isEmpty() }

        val video = Robolectric.buildActivity(ShareVideoActivity::class.java, videoIntent()).setup()
        // The video keeps the name videoIntent gave it, and the QR code points at that same name.
        val name = File(CaptureManager.postVideoFilePath!!).name
        video.get().click(R.id.qrcodeButton)
        waitFor { video.get().shown(R.id.qrcodePanel) }
        assertEquals("video", File(home, name).readText())
        assertEquals("$url/img/$name", qrText(video.get().findViewById(R.id.qrcodeImageView)))
        video.pause().stop().destroy()
        waitFor { home.listFiles()!!.isEmpty() }
    }

    @Test
    fun ftpManagerUploadsToTheRemotePathDownloadsAndReportsAFailedDelete() {
        File(home, "img").mkdir()
        val photo = tmp.newFile("photo.jpg").apply { writeText("photo") }
        val copy = File(tmp.root, "copy.jpg")
        val ftp = FTPManager()
        assertTrue(ftp.connect("127.0.0.1", "booth", "secret"))
        // The remote argument is a folder and the local file name is kept, so photo.jpg lands as
        // img/photo.jpg; the folder is made beforehand.
        assertTrue(ftp.uploadFile(photo.path, "img/"))
        assertEquals("photo", File(home, "img/photo.jpg").readText())
        assertTrue(ftp.downloadFile(copy.path, "img/photo.jpg"))
        assertEquals("photo", copy.readText())
        // Deleting a file the server lacks gives false rather than an exception.
        assertFalse(ftp.deleteFile("missing.jpg"))
        // A path with no folder in it has none to create.
        assertFalse(ftp.createDirectory("photo.jpg") || ftp.createDirectory("/photo.jpg"))
        ftp.closeFTP()
    }

    @Test
    fun qrCodeNeedsTheSettingsAndALogin() {
        val activity = launch(ShareActivity::class.java, shareIntent())
        // Each pass first restores every setting and then blanks exactly one, so the toast can
        // come only from that one.
        for (unset in listOf({ SettingManager.qrcodeServerURL = "" }, { SettingManager.ftpServerIp = "" }, { SettingManager.ftpUsername = "" })) {
            startFtpServerSettings()
            unset()
            activity.click(R.id.qrcodeButton)
            // Read at once: the unset check shows its toast before any connection is tried.
            assertEquals(string(R.string.unset_qrcode), toast())
        }
        startFtpServerSettings()
        SettingManager.ftpPassword = "wrong"
        activity.click(R.id.qrcodeButton)
        // A rejected login is reported only after the attempt, hence the wait; the progress bar
        // must be hidden again afterwards.
        waitFor { toast() == string(R.string.fail_qrcode) }
        assertFalse(activity.shown(R.id.progressBarPanel))
    }

    private fun startFtpServerSettings() {
        SettingManager.ftpServerIp = "127.0.0.1"; SettingManager.ftpUsername = "booth"; SettingManager.ftpPassword = "secret"
        SettingManager.qrcodeServerURL = url
    }
}
