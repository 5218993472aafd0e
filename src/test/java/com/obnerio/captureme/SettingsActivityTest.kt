/*
 * Drives SettingsActivity under Robolectric and checks each control against both the
 * SettingManager fields and the saved settings file. Spinners are changed through select, which
 * idles the looper so their listeners run. Switches are clicked and text fields filled. After each
 * change, saved() rereads the file from disk. Folder pickers are answered with a document-tree
 * result, and the idle timer is driven by advancing the clock. Navigation is checked through the
 * class name of the next started activity.
 */
package com.obnerio.captureme

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {

    /**
     * Rereads the whole file on each call, so every check sees what was last written to disk
     * rather than an in-memory value.
     */
    private fun saved() = File(SettingManager.settingFilePath).readLines()

    /**
     * Null when nothing has been started. Reading an intent takes it off the shadow's queue, so
     * each call sees the next start after the one before.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun select(activity: Activity, spinner: Int, position: Int) {
        activity.findViewById<Spinner>(spinner).setSelection(position)
        // setSelection only posts the item-selected callback. Idling runs it, so the setting is
        // saved before the caller checks the file.
        idle()
    }

    @Test
    fun settingsButtonOpensTheSettingsAndReturnGoesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = launch(MainActivity::class.java)
        main.findViewById<ImageButton>(R.id.settingButton).performClick()
        val settings = launchNext(main)
        assertTrue(settings is SettingsActivity)
        settings.findViewById<Button>(R.id.returnButton).performClick()
        assertEquals(MainActivity::class.java.name, started(settings))
    }

    @Test
    fun spinnersAndSwitchesChangeAndSaveTheirSettings() {
        // Registers one camera with id 0, so the camera spinner has an entry after its placeholder
        // at position 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val activity = launch(SettingsActivity::class.java)

        select(activity, R.id.resolutionDropDown, 0)
        assertFalse(SettingManager.isPortrait)
        select(activity, R.id.cameraDropDown, 1)
        assertEquals("0", SettingManager.cameraId)
        select(activity, R.id.cameraOriDropDown, 2)
        select(activity, R.id.snapshotOriDropDown, 3)
        // Resolution position 0 saves orientation=0, camera-orientation position 2 saves -90, and
        // snapshot-orientation position 3 saves 270.
        assertTrue(saved().containsAll(listOf("orientation=0", "camera.id=0", "camera.orientation=-90", "snapshot.orientation=270")))
        // The placeholder stands for no camera.
        select(activity, R.id.cameraDropDown, 0)
        // The key is still written, with an empty value.
        assertTrue(saved().contains("camera.id="))

        val switches = mapOf(R.id.snapshotFlipSwitch to "snapshot.flip", R.id.recordSwitch to "record.enabled",
            R.id.recordFlipSwitch to "record.flip", R.id.printSwitch to "print.enabled", R.id.emailSwitch to "email.enabled",
            R.id.facebookSwitch to "facebook.enabled", R.id.qrcodeSwitch to "qrcode.enabled",
            R.id.downloadSwitch to "download.enabled", R.id.aiSwitch to "ai.enabled")
        // Each click must flip the saved value whatever it was: a line ending in 1 becomes 0, and
        // any other becomes 1.
        for ((id, key) in switches) {
            val before = saved().first { it.startsWith("$key=") }
            activity.findViewById<Switch>(id).performClick()
            assertEquals(if (before.endsWith("1")) "$key=0" else "$key=1", saved().first { it.startsWith("$key=") })
        }
        // snapshot.flip starts at 0 and ai.enabled at 1 after the first run, so one click each
        // leaves flip on and AI off in memory too.
        assertTrue(SettingManager.isSnapshotFlip)
        assertFalse(SettingManager.canAi)
    }

    @Test
    fun textFieldsSaveWhatIsTyped() {
        val activity = launch(SettingsActivity::class.java)
        val fields = mapOf(R.id.qrcodeEditText to "qrcode.server.url=http://booth.test",
            R.id.ftpServerIpEditText to "ftp.server.ip=127.0.0.1", R.id.ftpServerUsernameEditText to "ftp.server.username=booth",
            R.id.ftpServerPasswordEditText to "ftp.server.password=secret")
        // Only setText is called, with no focus change or done action, so each field must save on
        // every text change.
        for ((id, line) in fields) activity.findViewById<EditText>(id).setText(line.substringAfter("="))
        assertTrue(saved().containsAll(fields.values))
        assertEquals("127.0.0.1", SettingManager.ftpServerIp)
    }

    @Test
    fun folderPickersSetTheirPaths() {
        val activity = launch(SettingsActivity::class.java)
        assertEquals(SettingManager.aiPicFemaleLandscapePath, activity.findViewById<TextView>(R.id.PathTextAi4).text.toString())
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FFrames")
        // The tree's document id names DCIM/Frames on the primary volume, so each picker is
        // expected to store that folder under the external storage root.
        val expected = SettingManager.defaultExternalStoragePath + "DCIM/Frames"
        val pickers = listOf(R.id.selectPicPathButton, R.id.selectAniPathButton, R.id.selectLocalSavePathButton,
            R.id.selectPathButtonaAi1, R.id.selectPathButtonaAi2, R.id.selectPathButtonaAi3, R.id.selectPathButtonaAi4)
        for (button in pickers) {
            activity.findViewById<Button>(button).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            // The folder request is wrapped: the tree intent sits in EXTRA_INTENT of the intent
            // actually started.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            // Every picker receives the same tree, so all seven paths must end up equal.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        assertEquals(List(7) { expected }, listOf(SettingManager.foregroundPicPath, SettingManager.foregroundAniPath,
            SettingManager.localSavePath, SettingManager.aiPicMalePortraitPath, SettingManager.aiPicMaleLandscapePath,
            SettingManager.aiPicFemalePortraitPath, SettingManager.aiPicFemaleLandscapePath))
        for (id in listOf(R.id.foregroundPicPathText, R.id.localSavePathText, R.id.PathTextAi1, R.id.PathTextAi4)) {
            assertEquals(expected, activity.findViewById<TextView>(id).text.toString())
        }
        assertTrue(saved().contains("local.save.path=$expected"))
        // Only the leading "/tree" goes: a folder named "trees" keeps its name.
        activity.findViewById<Button>(R.id.selectLocalSavePathButton).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2Ftrees")))
        assertEquals(SettingManager.defaultExternalStoragePath + "DCIM/trees", SettingManager.localSavePath)
    }

    @Test
    fun idleScreenWarnsThenReturnsToTheCameraScreen() {
        val activity = launch(SettingsActivity::class.java)
        // Going by the toasts, the screen gives up after about 30 idle seconds. At 21 s it warns
        // of 10 s left, and at 26 s of 5 s left.
        idle(Duration.ofSeconds(21))
        assertEquals("10" + activity.getString(R.string.restart), ShadowToast.getTextOfLatestToast())
        idle(Duration.ofSeconds(5))
        assertEquals("5" + activity.getString(R.string.restart), ShadowToast.getTextOfLatestToast())
        idle(Duration.ofSeconds(3))
        // Nothing has started at 29 s, and by 31 s the camera screen has been started.
        assertNull(started(activity))
        idle(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, started(activity))
    }

    @Test
    fun editsRestartTheIdleTimer() {
        val activity = launch(SettingsActivity::class.java)
        // The edit at 20 s restarts the count. At 40 s it is only 20 s since the edit, and at 51 s
        // it is 31 s, past the limit.
        idle(Duration.ofSeconds(20))
        activity.findViewById<EditText>(R.id.qrcodeEditText).setText("http://booth.test")
        idle(Duration.ofSeconds(20))
        assertNull(started(activity))
        idle(Duration.ofSeconds(11))
        assertEquals(MainActivity::class.java.name, started(activity))
    }

    @Test
    fun ctrlF1OpensTheSettings() {
        // Key-up of F1 with META_CTRL_ON set. Both screens, including the settings screen itself,
        // must answer it by starting SettingsActivity.
        val ctrlF1 = KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, KeyEvent.META_CTRL_ON)
        val settings = launch(SettingsActivity::class.java)
        settings.onKeyUp(KeyEvent.KEYCODE_F1, ctrlF1)
        assertEquals(SettingsActivity::class.java.name, started(settings))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = launch(MainActivity::class.java)
        main.onKeyUp(KeyEvent.KEYCODE_F1, ctrlF1)
        assertEquals(SettingsActivity::class.java.name, started(main))
    }
}
