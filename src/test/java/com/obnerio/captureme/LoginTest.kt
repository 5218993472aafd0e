/*
 * Robolectric test of StartupActivity's login against the server StandIn starts from
 * licence_server.py, whose URL replaces licenceBaseUrl until the test ends. It checks the
 * following: a stored key and its uuid are sent at start-up; an empty key is rejected without any
 * request; each typed attempt sends the key with a fresh uuid and shows the error panel. Neither
 * the stored settings change nor MainActivity starts.
 */
package com.obnerio.captureme

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The login screen against the licence stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private lateinit var licence: StandIn
    private val defaultUrl = licenceBaseUrl

    @Before
    fun startLicenceServer() {
        licence = StandIn("licence_server.py")
        licenceBaseUrl = licence.url
    }

    @After
    fun stopLicenceServer() {
        licenceBaseUrl = defaultUrl
        licence.close()
    }

    /**
     * Drains every started intent with nextStartedActivity until it returns null, and is true if
     * any of them targets MainActivity.
     */
    private fun startedMain(activity: StartupActivity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .any { it.component?.className == MainActivity::class.java.name }

    private fun settings() = RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", Context.MODE_PRIVATE)

    @Test
    fun refusedKeysOpenNothingAndStoreNothing() {
        // A key stored earlier is checked in the background at the start.
        val uuid = UUID.randomUUID().toString()
        // commit writes at once, unlike apply, so the values are stored before the activity reads
        // them.
        settings().edit().putString("captureMeKey", "STORED-KEY").putString("captureMeKeyUuid", uuid).commit()
        val activity = launch(StartupActivity::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginPanel).visibility)
        // The "login result:false" log marks the end of the background check of the stored key.
        waitFor { ShadowLog.getLogsForTag("face ai").any { it.msg == "login result:false" } }
        idle()
        assertEquals("STORED-KEY" to uuid, licence.requests().single().getJSONObject("body").let { it.getString("key") to it.getString("uuid") })

        val message = activity.findViewById<TextView>(R.id.loginErrorTextView)
        val login = activity.findViewById<View>(R.id.loginImageButton)
        login.performClick()
        waitFor { message.text.isNotEmpty() }
        assertEquals("未填寫金鑰", message.text.toString())
        // Still one request: the empty key never reached the server.
        assertEquals(1, licence.requests().size)

        activity.findViewById<EditText>(R.id.productKeyEditText).setText("TEST-KEY")
        // Two attempts, so their uuids can be compared with each other and with the stored one.
        repeat(2) {
            login.performClick()
            // The progress panel shows while a request is running; by the end it is hidden again.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressPanel).visibility)
            waitFor { message.text.toString() == "此金鑰登入失敗，請檢查金鑰或網路連線" }
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressPanel).visibility)
        val sent = licence.requests().drop(1).map { it.getJSONObject("body") }
        assertEquals(listOf("TEST-KEY", "TEST-KEY"), sent.map { it.getString("key") })
        // Each attempt has a new uuid.
        val uuids = sent.map { UUID.fromString(it.getString("uuid")).toString() }.toSet()
        assertTrue(uuids.size == 2 && uuid !in uuids)
        // The settings still hold only the earlier key and uuid, so a refused key is never saved.
        assertEquals(mapOf("captureMeKey" to "STORED-KEY", "captureMeKeyUuid" to uuid), settings().all)
        assertFalse(startedMain(activity))
    }
}
