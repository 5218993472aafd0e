/*
 * Checks the settings file and folders that SettingManager prepares on first run, how an existing
 * file is read back, and LogManager's appends to the log file. The read-back test writes its own
 * file, then resets SettingManager's private isInitialized flag by reflection so that init runs
 * again against it.
 */
package com.obnerio.captureme

import android.graphics.BitmapFactory
import com.obnerio.captureme.utilities.LogManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingManagerTest : AppTest() {

    /**
     * The filter keeps only files with the given extension. The !! fails the test on a missing or
     * unlistable folder, because listFiles returns null then.
     */
    private fun files(folder: String, extension: String) = File(folder).listFiles { f -> f.extension == extension }!!

    @Test
    fun firstRunWritesTheDefaultsAndCopiesTheDrawables() {
        val settings = File(SettingManager.settingFilePath).readLines()
        assertTrue(settings.containsAll(listOf("orientation=1", "pic.path=${SettingManager.defaultForgroundPicPath}",
            "record.enabled=1", "ai.enabled=1", "snapshot.flip=0")))
        assertEquals(14, files(SettingManager.stickerFolderPath, "png").size)
        assertEquals(12, files(SettingManager.defaultForgroundPicPath, "png").size)
        val animations = files(SettingManager.defaultForgroundAniPath, "gif")
        assertEquals(9, animations.size)
        // Each animation must start with the three-byte GIF header, so an empty or wrongly copied
        // file fails.
        assertTrue(animations.all { it.readBytes().copyOf(3).decodeToString() == "GIF" })
        val templates = listOf(SettingManager.aiPicMalePortraitPath, SettingManager.aiPicMaleLandscapePath,
            SettingManager.aiPicFemalePortraitPath, SettingManager.aiPicFemaleLandscapePath).map { files(it, "jpg") }
        assertEquals(listOf(10, 10, 30, 30), templates.map { it.size })
        assertNotNull(BitmapFactory.decodeFile(templates[3][0].path))
    }

    @Test
    fun existingSettingsFileIsReadBack() {
        File(SettingManager.settingFilePath).writeText(
            "camera.id=1\npic.path=/elsewhere\nqrcode.server.url=http://booth.test\nftp.server.ip=127.0.0.1\n" +
                "camera.orientation=90\nrecord.enabled=0\nai.enabled=0\n")
        // Clearing the private flag lets the init call below treat the file just written as a
        // fresh start.
        SettingManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(SettingManager, false)
        val app = RuntimeEnvironment.getApplication()
        SettingManager.init(app.getExternalFilesDir(null)!!.absolutePath, app)

        assertEquals("1", SettingManager.cameraId)
        assertEquals("http://booth.test", SettingManager.qrcodeServerURL)
        assertEquals("127.0.0.1", SettingManager.ftpServerIp)
        assertEquals(90, SettingManager.cameraOrientation)
        assertFalse(SettingManager.canRecord)
        assertFalse(SettingManager.canAi)
        // The written file has no print.enabled line, so canPrint staying true shows that a
        // missing key keeps its default.
        assertTrue(SettingManager.canPrint)
        // The foreground folders are always the ones copied out at the first run.
        assertEquals(SettingManager.defaultForgroundPicPath, SettingManager.foregroundPicPath)
    }

    @Test
    fun logAppendsToTheLogFile() {
        LogManager.log("first")
        LogManager.log("second")
        val lines = File(SettingManager.logFilePath).readLines()
        // The log line ends with a space and then the message, and the two lines appear last, in
        // call order.
        assertTrue(lines[lines.size - 2].endsWith(" first"))
        assertTrue(lines.last().endsWith(" second"))
    }
}
