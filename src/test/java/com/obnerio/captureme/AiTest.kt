/*
 * Robolectric tests of the AI options on the share screen, each run against the server StandIn
 * starts from ai_server.py, whose URL replaces aiBaseUrl. startAiServer also resets the shared AI
 * state (fromAi, aiImage, userFaceImage and both template indexes) so one test's results cannot
 * leak into the next, and stopAiServer puts the URL back. The helpers share, click, choose and
 * next drive the flow: a red 300×400 bitmap is set as the capture, taps open AI and an option,
 * then the AI screen is launched, and then the screen it starts once the server has answered.
 * Tests check the requests the server recorded, the files saved under Downloads/captureMe and the
 * shared state.
 */
package com.obnerio.captureme

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.VideoView
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The AI panel of the share screens against the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiTest : AppTest() {
    private lateinit var service: StandIn
    /**
     * Read when the test object is built, before startAiServer changes it, so stopAiServer can
     * restore it.
     */
    private val defaultUrl = aiBaseUrl

    @Before
    fun startAiServer() {
        service = StandIn("ai_server.py")
        aiBaseUrl = service.url
        fromAi = false
        aiImage = null
        userFaceImage = ""
        aiImageMaleIndex = 0
        aiImageFemaleIndex = 0
    }

    @After
    fun stopAiServer() {
        aiBaseUrl = defaultUrl
        service.close()
    }

    /** The share screen as MainActivity opens it after a snapshot. */
    private fun share(): ShareActivity {
        CaptureManager.captureBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return launch(ShareActivity::class.java)
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Taps AI and then the option on the share screen; returns the AI screen it opened. */
    private fun choose(share: Activity, option: Int): AiActivity {
        click(share, R.id.aiButton)
        click(share, option)
        // The cast fails unless the started activity is an AiActivity.
        return launchNext(share) as AiActivity
    }

    /** Waits until the activity starts the next one and launches that. */
    private fun next(from: Activity): Activity {
        // The limit of 60 covers the server's round trip. peekNextStartedActivity looks without
        // consuming, so launchNext can still take the same intent.
        waitFor(60) { shadowOf(from).peekNextStartedActivity() != null }
        return launchNext(from)
    }

    @Test
    fun faceSwapShowsTheTemplateWithTheFace() {
        val first = choose(share(), R.id.aiButtonMale)
        // Kept to check that the second round reuses this face file rather than taking a new one.
        val face = userFaceImage
        assertTrue(File(face).exists())
        val result = next(first)
        assertTrue(result is ShareActivity && fromAi)
        // single() also checks that exactly one request reached the server so far.
        assertEquals("/faceswap-v2", service.requests().single().getString("path"))
        // The result must have the size of the first file listed in the male portrait folder.
        val template = BitmapFactory.decodeFile(File(SettingManager.aiPicMalePortraitPath).listFiles()!![0].path)
        assertEquals(template.width to template.height, aiImage!!.width to aiImage!!.height)

        // A second round swaps the first face onto the next template.
        val swapped = aiImage
        next(choose(result, R.id.aiButtonMale))
        assertEquals(face, userFaceImage)
        // Two rounds move aiImageMaleIndex from 0 to 2, one step each.
        assertEquals(2, aiImageMaleIndex)
        assertNotSame(swapped, aiImage)

        // Back during a third round drops its result once the answer (logged pretty-printed) is in.
        val kept = aiImage
        val third = choose(result, R.id.aiButtonMale)
        click(third, R.id.backButton)
        assertTrue(third.isFinishing)
        // Waiting for the third pretty-printed answer in the "face ai" log means the server has
        // replied to all three rounds.
        waitFor { ShadowLog.getLogsForTag("face ai").count { it.msg.startsWith("{\n") } == 3 }
        Thread.sleep(1000)
        // The extra second and idle give late result handling a chance to run; after it, nothing
        // may start and aiImage must still be the second round's.
        idle()
        assertNull(shadowOf(third).nextStartedActivity)
        assertSame(kept, aiImage)
    }

    @Test
    fun backDuringAVideoOrImageCallOpensNothing() {
        val share = share()
        for ((n, button) in listOf(R.id.aiButtonKiss, R.id.aiButtonGhibli).withIndex()) {
            val screen = choose(share, button)
            click(screen, R.id.backButton)
            // n counts the rounds, and each abandoned call still leaves one more file in
            // Downloads/captureMe, so round n waits for its (n+1)th file.
            waitFor(60) { File(downloads, "captureMe").list().orEmpty().size > n }
            Thread.sleep(1000)
            idle()
            assertNull(shadowOf(screen).nextStartedActivity)
        }
    }

    @Test
    fun templateFoldersOfOtherSizesEmptyOrMissing() {
        val share = share()
        // The index the larger landscape folder left behind wraps in a one-template folder.
        File(SettingManager.aiPicMalePortraitPath).listFiles()!!.drop(1).onEach { it.delete() }
        aiImageMaleIndex = 3
        assertTrue(next(choose(share, R.id.aiButtonMale)) is ShareActivity)
        assertEquals(0, aiImageMaleIndex)
        // An empty folder starts no swap; a missing one does not stop a video, which needs none.
        File(SettingManager.aiPicFemalePortraitPath).listFiles()!!.forEach { it.delete() }
        // With no templates this choice must send no request; the final request list shows only
        // the swap and the video.
        choose(share, R.id.aiButtonFemale)
        SettingManager.aiPicFemalePortraitPath = "/nonexistent"
        // The kiss video still goes through although the female folder path does not exist.
        assertTrue(next(choose(share, R.id.aiButtonKiss)) is ShareVideoActivity)
        assertEquals(listOf("/faceswap-v2", "/luma-ray-img-2-video"), service.requests().map { it.getString("path") })
    }

    /** The upload the request names (a file: URL of the storage stand-in) holds the face. */
    private fun assertUploadedFace(url: String) {
        // The face counts as uploaded only if it sits under firebase-storage/captureMe/ with
        // exactly the bytes of userFaceImage.
        assertTrue(url.startsWith("file:") && url.contains("/firebase-storage/captureMe/"))
        assertArrayEquals(File(userFaceImage).readBytes(), File(Uri.parse(url).path!!).readBytes())
    }

    @Test
    fun imageOptionsSendTheFaceWithTheirPrompt() {
        // screen moves forward each round: the next option is chosen from the share screen the
        // last result opened.
        var screen: Activity = share()
        val saved = File(downloads, "captureMe")
        val options = listOf(
            Triple(R.id.aiButtonGhibli, null, "請幫我把提供的圖片轉變為吉卜力風格 (Studio Ghibli)，並保持圖片的構圖、動作。"),
            Triple(R.id.aiButtonJob, "消防員", "將圖片裡人物的職業換成消防員"),
            Triple(R.id.aiButtonChat, "戴上帽子", "戴上帽子"))
        for ((i, option) in options.withIndex()) {
            val (button, input, prompt) = option
            click(screen, R.id.aiButton)
            click(screen, button)
            if (input != null) {
                // Job and Chat first ask for text, and the typed words end up in the prompt, as
                // the expected prompts show.
                val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                dialog.findViewById<EditText>(R.id.editTextUserInput).setText(input)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idle()
            }
            // launchNext opens the AI screen; next waits for the result screen it starts.
            screen = next(launchNext(screen))
            // Requests are indexed by round because each option sends exactly one.
            val request = service.requests()[i]
            assertEquals("/gpt-image-1-edit", request.getString("path"))
            assertEquals(prompt, request.getJSONObject("body").getString("prompt"))
            assertUploadedFace(request.getJSONObject("body").getJSONArray("image_urls").getString(0))
            // Each round adds exactly one more .png to Downloads/captureMe.
            assertEquals(i + 1, saved.listFiles { f -> f.name.endsWith(".png") }!!.size)
            val face = BitmapFactory.decodeFile(userFaceImage)
            assertTrue(screen is ShareActivity && fromAi)
            // The edited image keeps the face image's size.
            assertEquals(face.width to face.height, aiImage!!.width to aiImage!!.height)
        }
    }

    @Test
    fun cancelInADialogClosesItAndRestartsTheTimer() {
        val share = share()
        for (button in listOf(R.id.aiButtonJob, R.id.aiButtonChat)) {
            click(share, R.id.aiButton)
            click(share, button)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // The timer stands while the dialog is open...
            idle(Duration.ofMillis(SettingManager.resetCountdown + 1000))
            assertNull(shadowOf(share).nextStartedActivity)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            assertFalse(dialog.isShowing)
            // ...and runs again after Cancel: at its end the screen goes back to the camera.
            idle(Duration.ofMillis(SettingManager.resetCountdown + 1000))
            // nextStartedActivity consumes the intent, so each loop round sees only its own start.
            assertEquals(MainActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
        }
        // Cancel sends nothing to the server.
        assertTrue(service.requests().isEmpty())
    }

    @Test
    fun videoOptionsSaveAndPlayTheVideo() {
        val share = share()
        val options = listOf(
            Triple(R.id.aiButtonKiss, "/luma-ray-img-2-video", "圖片裡的兩人接吻"),
            Triple(R.id.aiButtonHug, "/luma-ray-img-2-video", "圖片裡的兩個人擁抱"),
            Triple(R.id.aiButtonFight, "/luma-ray-img-2-video", "圖片裡的兩個人打架"),
            Triple(R.id.aiButtonWind, "/veo-2-image2video", "增加強風在吹"))
        for ((i, option) in options.withIndex()) {
            val (button, path, prompt) = option
            val screen = next(choose(share, button))
            val request = service.requests()[i]
            // Path and prompt are compared as a pair so a mismatch shows both.
            assertEquals(path to prompt, request.getString("path") to request.getJSONObject("body").getString("prompt"))
            val body = request.getJSONObject("body")
            // The Wind option posts to another endpoint, whose body names the face "image" rather
            // than "start_frame".
            assertUploadedFace(if (button == R.id.aiButtonWind) body.getString("image") else body.getString("start_frame"))
            // postVideoFilePath must point to a non-empty .mp4 in Downloads/captureMe.
            val video = File(CaptureManager.postVideoFilePath!!)
            assertEquals(File(downloads, "captureMe"), video.parentFile)
            assertTrue(video.name.endsWith(".mp4") && video.length() > 0)
            assertTrue(screen is ShareVideoActivity)
            assertEquals(video.path, shadowOf(screen.findViewById<VideoView>(R.id.videoView)).videoPath)
        }
    }

    @Test
    fun aiButtonFollowsTheSetting() {
        assertEquals(View.VISIBLE, share().findViewById<View>(R.id.aiButton).visibility)
        // The finally block restores canAi so later tests in the same process see the AI button
        // again.
        SettingManager.canAi = false
        try {
            assertEquals(View.GONE, launch(ShareActivity::class.java).findViewById<View>(R.id.aiButton).visibility)
        } finally {
            SettingManager.canAi = true
        }
    }
}
