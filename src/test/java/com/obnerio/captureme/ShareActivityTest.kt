/*
 * Exercises the photo and video share screens through their editing and sharing buttons.
 * Robolectric's LEGACY graphics draw no pixels, so drawing is checked through descriptions.
 * DrawingLayer is put in place of the PaintBoard's canvas by reflection, and the saved photo's
 * description lists each drawing step in order. Outside services are reached through a shadowed
 * PrintManager, a local HTTP transport for Gmail, and the Facebook SDK with its background work
 * held back. Several checks read private fields by reflection. The last test checks which files
 * are left after the activity is destroyed.
 */
package com.obnerio.captureme

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.view.children
import androidx.print.PrintHelper
import com.bumptech.glide.request.Request
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.internal.FacebookInitProvider
import com.facebook.internal.NativeAppCallAttachmentStore
import com.facebook.internal.NativeProtocol
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.testing.http.MockHttpTransport
import com.google.api.client.testing.http.MockLowLevelHttpRequest
import com.google.api.client.testing.http.MockLowLevelHttpResponse
import com.google.api.services.gmail.Gmail
import com.obnerio.captureme.model.ClickableImageVIew
import com.obnerio.captureme.model.MovableImageView
import com.obnerio.captureme.model.PaintBoard
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.FFMpegManager
import com.obnerio.captureme.utilities.GmailManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.mail.Session
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Android's print system, which Robolectric leaves out: it takes the job and lets the test end it. */
@Implements(PrintManager::class)
class PrintSystem {
    /**
     * Keeps each call in order, repeats included, and returns no PrintJob. Nothing here calls the
     * adapter's layout or write.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += name to adapter
        return null
    }

    /**
     * The list lives in the companion, beyond any one activity, so the print test clears it before
     * use.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
}

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : AppTest() {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards; tests use it as the local save
     * target.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The app loads the icons with Glide, which decodes them from a stream: under LEGACY graphics nothing in the
     * shown bitmap names its resource, so the Glide load bound to the button tells which icon it shows.
     */
    private fun ImageButton.showing(icon: Int): Boolean {
        // A button with no Glide request in its tag counts as showing no named icon.
        val load = getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request ?: return false
        // The request's private model field holds the resource id passed to Glide. The load must
        // also be complete with a BitmapDrawable shown, so a load still running fails.
        return load.isComplete && load.field("model") == icon && drawable is BitmapDrawable
    }

    /**
     * Stands in for the PaintBoard's drawing canvas. LEGACY graphics draw no pixels, nor note a fill in a mode, so
     * it writes each line and each fill, with the clip it was made in, into its bitmap's description; a bitmap
     * that this layer is drawn on copies that description.
     */
    private class DrawingLayer(private val bitmap: Bitmap) : Canvas(bitmap) {
        /**
         * Holds the bounds of the current clip path, added to every fill until restore empties it.
         */
        private var clip = ""
        /**
         * Each note starts a new line, so the description splits into one entry per drawing call.
         */
        private fun note(what: String) = shadowOf(bitmap).appendDescription("\n$what")
        /**
         * The colour is written as hex ARGB: Color.BLUE becomes ff0000ff and Color.RED ffff0000.
         */
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) =
            super.drawLine(startX, startY, stopX, stopY, paint).also { note("line $startX,$startY $stopX,$stopY ${Integer.toHexString(paint.color)}") }
        /**
         * Only the clip path's bounds are kept. An eraser circle of radius 30 at (70,150) gives
         * RectF(40.0, 120.0, 100.0, 180.0).
         */
        override fun clipPath(path: Path) = super.clipPath(path).also { clip = " in " + RectF().apply { path.computeBounds(this, true) } }
        /**
         * After restore a fill is noted with no bounds, as the clear button's plain CLEAR entry
         * shows.
         */
        override fun restore() = super.restore().also { clip = "" }
        override fun drawColor(color: Int, mode: PorterDuff.Mode) = super.drawColor(color, mode).also { note("$mode$clip") }
    }

    /**
     * Swaps the board's private mCanvas for a DrawingLayer on the same drawingBitmap and returns
     * that bitmap. It must run before the drawing a test checks, or earlier strokes go unnoted.
     */
    private fun PaintBoard.drawingLayer(): Bitmap = (field("drawingBitmap") as Bitmap).also { bitmap ->
        PaintBoard::class.java.getDeclaredField("mCanvas").apply { isAccessible = true }.set(this, DrawingLayer(bitmap))
    }

    /**
     * getDeclaredField only finds fields declared on the runtime class itself. A field inherited
     * from a superclass throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Only JPEGs directly in the app's data directory count; that is where the share screen's
     * temporary photos are looked for.
     */
    private fun tempPhotos(activity: Activity) = File(activity.applicationInfo.dataDir).listFiles { f -> f.extension == "jpg" }!!

    @Test
    fun pensDrawInTheirColourTheEraserAndTheClearButtonWipeTheDrawing() {
        val activity = launch(ShareActivity::class.java, shareIntent())
        val board = activity.findViewById<PaintBoard>(R.id.paintBoard)
        val drawing = board.drawingLayer()
        val pens = listOf(Triple(R.id.redPen, Color.RED, R.drawable.pen_red), Triple(R.id.bluePen, Color.BLUE, R.drawable.pen_blue),
            Triple(R.id.greenPen, Color.GREEN, R.drawable.pen_green), Triple(R.id.blackPen, Color.BLACK, R.drawable.pen_black))
        val selected = mapOf(R.id.redPen to R.drawable.pen_red_selected, R.id.bluePen to R.drawable.pen_blue_selected,
            R.id.greenPen to R.drawable.pen_green_selected, R.id.blackPen to R.drawable.pen_black_selected)
        // True once every pen shows its plain icon, except the chosen pen, which shows its
        // selected icon. Passing null chooses no pen.
        fun icons(chosen: Int?) = pens.all { (pen, _, icon) -> activity.findViewById<ImageButton>(pen).showing(if (pen == chosen) selected[pen]!! else icon) }

        activity.click(R.id.penButton)
        assertTrue(activity.shown(R.id.editButtonArea))
        pens.forEachIndexed { i, (pen, _, _) ->
            activity.click(pen)
            // Each pen draws a level stroke 100 pixels long, each 40 below the last: at y 150,
            // 190, 230 and 270.
            activity.drag(20 to 150 + 40 * i, 120 to 150 + 40 * i)
            // The icons change through Glide loads that finish later, so the check waits rather
            // than asserting at once.
            waitFor { icons(pen) }
        }
        activity.click(R.id.eraseButton)
        // Choosing the eraser hides the pen row and puts every pen back to its plain icon.
        assertFalse(activity.shown(R.id.editButtonArea))
        waitFor { icons(null) }
        // The eraser shows its outline under the finger and clears a circle of the drawing there.
        activity.touch(ACTION_DOWN, 70 to 100)
        activity.touch(ACTION_MOVE, 70 to 150)
        // The outline is the last circle drawn on the board's private infoCanvas: centred on the
        // finger, radius 30.
        val outline = shadowOf(board.field("infoCanvas") as Canvas).run { getDrawnCircle(circlePaintHistoryCount - 1) }
        assertEquals(listOf(70f, 150f, 30f), listOf(outline.centerX, outline.centerY, outline.radius))
        activity.touch(ACTION_UP, 70 to 150)
        activity.click(R.id.drawingClearButton)
        val lines = pens.mapIndexed { i, (_, colour, _) -> "line 20.0,${150f + 40 * i} 120.0,${150f + 40 * i} ${Integer.toHexString(colour)}" }
        // The description must hold exactly this: the 320 x 470 bitmap and its first fill, the
        // four strokes in pen order, the eraser's clear clipped to its circle, and the clear
        // button's unclipped clear.
        assertEquals(listOf("Bitmap (320 x 470)draw color 0") + lines + listOf("CLEAR in RectF(40.0, 120.0, 100.0, 180.0)", "CLEAR"),
            shadowOf(drawing).description.lines())
    }

    @Test
    fun stickersArePlacedMovedPinchedTurnedSelectedAndDeleted() {
        val activity = launch(ShareActivity::class.java, shareIntent())
        activity.click(R.id.stickerButton)
        assertTrue(activity.shown(R.id.stickerPanel))
        // Each choice is a ClickableImageVIew carrying the path of its sticker file.
        val choices = activity.findViewById<ViewGroup>(R.id.stickerGroup).children.map { it as ClickableImageVIew }.toList()
        assertEquals(14, choices.size)
        // Both sides are sorted, so only the set of file names must match, not the order the panel
        // lists them in.
        assertEquals(File(SettingManager.stickerFolderPath).list()!!.sorted(), choices.map { File(it.imagePath).name }.sorted())
        val panel = activity.findViewById<ViewGroup>(R.id.stickerPreviewPanel)

        choices[0].performClick()
        assertFalse(activity.shown(R.id.stickerPanel))
        assertTrue(activity.shown(R.id.deleteStickerArea))
        // Idling lets posted work run, so the placed sticker is in the panel as child 0.
        idle()
        val first = panel.getChildAt(0) as MovableImageView
        val (x, y) = first.x to first.y
        // The drag from (150,230) to (80,170) must move the sticker by the same offset: -70 in x
        // and -60 in y.
        activity.drag(150 to 230, 80 to 170)
        assertEquals(listOf(x - 70, y - 60), listOf(first.x, first.y))

        activity.click(R.id.stickerButton)
        choices[1].performClick()
        val second = panel.getChildAt(1) as MovableImageView
        // Adding a sticker selects only the newest. isSelected is read through its value.
        assertEquals(listOf(false, true), listOf(first.isSelected.value, second.isSelected.value))
        // Two fingers spread and turned from level to upright: scaled up to 5 at most, turned by -90 degrees.
        activity.touch(ACTION_DOWN, 100 to 240)
        // Pointer index 1 is shifted into the action by ACTION_POINTER_INDEX_SHIFT, so this is the
        // second finger going down.
        activity.touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 100 to 240, 200 to 240)
        activity.touch(ACTION_MOVE, 100 to 240, 200 to 240)
        activity.touch(ACTION_MOVE, 150 to 340, 150 to 140)
        assertEquals(listOf(5f, 5f, -90f), listOf(second.scaleX, second.scaleY, second.rotation))
        // Pinched: scaled down to 0.5 at least.
        activity.touch(ACTION_MOVE, 150 to 245, 150 to 235)
        assertEquals(0.5f, second.scaleX)
        // The second finger lifted and put down again, level: the turn and the size are kept.
        activity.touch(ACTION_POINTER_UP or (1 shl ACTION_POINTER_INDEX_SHIFT), 150 to 245, 150 to 235)
        // Before the lift the fingers were upright and 10 apart. Now they are level and 100 apart,
        // yet neither the turn nor the size may change.
        activity.touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 150 to 245, 250 to 245)
        activity.touch(ACTION_MOVE, 150 to 245, 250 to 245)
        assertEquals(listOf(0.5f, -90f), listOf(second.scaleX, second.rotation))
        activity.touch(ACTION_POINTER_UP or (1 shl ACTION_POINTER_INDEX_SHIFT), 150 to 245, 250 to 245)
        activity.touch(ACTION_UP, 150 to 245)
        // The gestures on the second sticker leave the first at scale 1 with no turn.
        assertEquals(listOf(1f, 0f), listOf(first.scaleX, first.rotation))

        // Touching the other sticker selects it, and delete removes it.
        activity.touch(ACTION_DOWN, 70 to 150)
        activity.touch(ACTION_UP, 70 to 150)
        assertEquals(listOf(true, false), listOf(first.isSelected.value, second.isSelected.value))
        activity.click(R.id.stickerDeleteButton)
        // Delete removes only the selected sticker, leaving the second as the panel's only child.
        assertEquals(listOf(second), panel.children.toList())
        assertFalse(activity.shown(R.id.deleteStickerArea))
    }

    @Test
    fun anUnlistableStickerFolderOffersNoStickers() {
        // An empty file with the folder's name makes listing it return null, and the panel must
        // then stay empty.
        File(SettingManager.stickerFolderPath).apply { deleteRecursively(); writeText("") }
        val activity = launch(ShareActivity::class.java, shareIntent())
        activity.click(R.id.stickerButton)
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.stickerGroup).childCount)
    }

    @Test
    fun saveWritesTheEditedPhotoAsJpegOrCopiesTheVideo() {
        val folder = tmp.newFolder()
        // Saves go to a fresh folder, so the check can expect exactly one file there.
        SettingManager.localSavePath = folder.path
        val activity = launch(ShareActivity::class.java, shareIntent(File(SettingManager.defaultForgroundPicPath, "fp_1.png").path))
        // The layer is swapped in before drawing, so the blue stroke is noted and carried into the
        // edited bitmap's description.
        activity.findViewById<PaintBoard>(R.id.paintBoard).drawingLayer()
        activity.click(R.id.penButton)
        activity.click(R.id.bluePen)
        activity.drag(60 to 150, 120 to 150)
        activity.click(R.id.stickerButton)
        // Picks the sticker by file name, so the expected sticker_2.png entry does not depend on
        // the panel's order.
        activity.findViewById<ViewGroup>(R.id.stickerGroup).children.first { (it as ClickableImageVIew).imagePath.endsWith("/sticker_2.png") }.performClick()
        idle()
        activity.click(R.id.localSaveButton)
        assertEquals(string(R.string.ok_local_save), toast())
        val saved = folder.listFiles()!!.single()
        assertEquals("jpg", saved.extension)
        val photo = BitmapFactory.decodeFile(saved.path)
        assertEquals(listOf(320, 470), listOf(photo.width, photo.height))
        // The edited photo, saved as a JPEG: the white photo, the foreground, the blue line and the sticker, in that order.
        val edited = shadowOf(CaptureManager.editedBitmap).description
        // The foreground is scaled to 264 x 470 to fit the height and placed at x 28, which
        // centres it: (320 - 264) / 2 = 28.
        val parts = listOf("erased with 0xffffffff", "/fp_1.png scaled to 264 x 470 with filter true at (28,0)", "line 60.0,150.0 120.0,150.0 ff0000ff",
            "/sticker_2.png at (112,187)", "compressed as JPEG with quality 100")
        val at = parts.map { edited.indexOf(it) }
        // Every part must be found, and the indices must already be sorted, so the parts appear in
        // the listed order. The description doubles as the failure message.
        assertTrue(edited, -1 !in at && at == at.sorted())
        // The board's own picture puts a sticker shown twice its size, around its centre, where it is shown.
        val sticker = activity.findViewById<ViewGroup>(R.id.stickerPreviewPanel).getChildAt(0).apply { scaleX = 2f; scaleY = 2f }
        val board = shadowOf(activity.findViewById<PaintBoard>(R.id.paintBoard).getBitmap(arrayOf(sticker as MovableImageView))).description
        // The description must end with the matrix step: scale 2 on both axes, a post-rotate of 0,
        // then the offset (64,139).
        assertTrue(board, board.endsWith("[scale 2.0 2.0], set={}, post=[rotate 0.0]] with filter at (64,139)"))

        // A path to a folder that was never made leaves the save nowhere to write.
        SettingManager.localSavePath = File(folder, "missing").path
        activity.click(R.id.localSaveButton)
        assertEquals(string(R.string.fail_local_save), toast())

        SettingManager.localSavePath = folder.path
        val video = launch(ShareVideoActivity::class.java, videoIntent())
        video.click(R.id.localSaveButton)
        // The video copy keeps the file name of postVideoFilePath and its content.
        assertEquals("video", File(folder, File(CaptureManager.postVideoFilePath!!).name).readText())
        // An empty save path is reported as unset rather than as a failed save.
        SettingManager.localSavePath = ""
        video.click(R.id.localSaveButton)
        assertEquals(string(R.string.unset_local_save), toast())
    }

    @Test
    fun aShareAskedForWhileTheVideoIsEncodedRunsOnceItIsReady() {
        SettingManager.localSavePath = tmp.newFolder().path
        // As a snapshot with a foreground animation leaves it: the photo and the animation are being made into a video.
        shareIntent()
        assertTrue(CaptureManager.createAnimatedImageFile(app.applicationInfo.dataDir))
        val video = CaptureManager.getVideoFileName(SettingManager.rootDirectory)
        // The share screen is pointed at the same file the encode writes.
        CaptureManager.postVideoFilePath = video
        // The encode is only requested here. It is still running when the share screen opens, as
        // the progress panel shows.
        FFMpegManager.requestMakeVideo(CaptureManager.rawImageFile!!, File(SettingManager.defaultForgroundAniPath, "fa_1.gif").path, video, app, false)
        val activity = launch(ShareVideoActivity::class.java, Intent(app, ShareVideoActivity::class.java))
        assertTrue(activity.shown(R.id.videoProgressPanel))
        activity.click(R.id.localSaveButton)
        // The save is held while encoding: a progress panel shows and no toast appears yet.
        assertTrue(activity.shown(R.id.progressBarPanel))
        assertNull(toast())
        // The held save runs only after encoding ends, so this wait gets the larger limit of 60.
        waitFor(60) { toast() != null }
        assertEquals(string(R.string.ok_local_save), toast())
        // A non-empty copy shows the save ran after the encode wrote the video.
        assertTrue(File(SettingManager.localSavePath, File(video).name).length() > 0)
        assertFalse(activity.shown(R.id.videoProgressPanel) || activity.shown(R.id.progressBarPanel))
    }

    @Test
    @Config(shadows = [PrintSystem::class])
    fun printHandsThePhotoToThePrintSystemAndWaitsForTheJob() {
        // The job list is shared by every use of this shadow, so it starts empty here.
        PrintSystem.jobs.clear()
        val activity = launch(ShareActivity::class.java, shareIntent())
        activity.click(R.id.printButton)
        val (name, adapter) = PrintSystem.jobs.single()
        assertEquals("CaptureMe", name)
        // The adapter's private fields must hold the edited bitmap itself, the same object, with
        // fit-to-page scaling.
        assertSame(CaptureManager.editedBitmap, adapter.field("mBitmap"))
        assertEquals(PrintHelper.SCALE_MODE_FIT, adapter.field("mFittingMode"))
        assertTrue(activity.shown(R.id.progressBarPanel))
        // Only the adapter's onFinish closes the progress panel.
        adapter.onFinish()
        assertFalse(activity.shown(R.id.progressBarPanel))

        val video = launch(ShareVideoActivity::class.java, videoIntent())
        video.click(R.id.printButton)
        assertEquals(string(R.string.fail_print), toast())
        assertFalse(video.shown(R.id.progressBarPanel))
        // The video screen refuses to print without a progress panel or a job, so the list still
        // holds one.
        assertEquals(1, PrintSystem.jobs.size)
    }

    /** Where Google sign-in keeps the signed-in account for GoogleSignIn.getLastSignedInAccount. */
    private fun signIn(secondsLeft: Long?) {
        val store = zbn.zbc(app)
        // A null takes the early return, with no account built. Like an expired account, it must
        // leave the mail button reporting no email set.
        if (secondsLeft == null) return store.zbd()
        val account = GoogleSignInAccount.zaa("1", null, "booth@example.com", null, null, null, null,
            System.currentTimeMillis() / 1000 + secondsLeft, "1", HashSet())
        store.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
    }

    @Test
    fun mailNeedsASignedInAccountThenSendsThePhotoThroughGmail() {
        SettingManager.emailSubject = "Your photo"
        SettingManager.emailText = "Thanks for coming"
        val activity = launch(ShareActivity::class.java, shareIntent())
        // The toast is reset on each pass, so each check reads its own message.
        for (secondsLeft in listOf(null, -3600L)) {
            signIn(secondsLeft)
            ShadowToast.reset()
            activity.click(R.id.mailButton)
            assertEquals(string(R.string.unset_email), toast())
        }
        signIn(3600)
        activity.click(R.id.mailButton)
        assertTrue(activity.shown(R.id.emailSharePanel))
        activity.findViewById<EditText>(R.id.receiveEmailText).setText("guest@example.com")
        activity.click(R.id.sendEmailButton)
        assertFalse(activity.shown(R.id.emailSharePanel))
        assertTrue(activity.shown(R.id.progressBarPanel))
        // The Gmail client asks Google Play services for a token, which this host does not have.
        waitFor { toast() == string(R.string.fail_email) }
        assertFalse(activity.shown(R.id.progressBarPanel))
        signIn(null)

        // The same message through a Gmail client whose requests a local transport answers.
        val photo = tempPhotos(activity).single()
        // The one temporary JPEG left by the mail attempt is sent below. sent keeps the body of
        // the last request made.
        var sent = ""
        // Every request is answered with a JSON body whose id is 1.
        val transport = MockHttpTransport.Builder().setLowLevelHttpRequest(object : MockLowLevelHttpRequest() {
            override fun execute() = MockLowLevelHttpResponse().setContentType("application/json").setContent("{\"id\":\"1\"}")
                .also { sent = contentAsString }
        }).build()
        // The client has no request initializer, so no credential is asked for.
        GmailManager.sendMessage(Gmail.Builder(transport, JacksonFactory.getDefaultInstance(), null).setApplicationName("test").build(),
            "me", "guest@example.com", "booth@example.com", SettingManager.emailSubject, SettingManager.emailText, photo)
        // The send finishes off the main thread and signals through isFinished. The flag is set
        // back to false so a later send starts unfinished.
        waitFor { GmailManager.isFinished.value == true }
        GmailManager.isFinished.value = false
        assertTrue(GmailManager.isLastSuccess)
        // The request body is JSON whose raw field holds the MIME message in URL-safe Base64.
        // Decoding it rebuilds the message for inspection.
        val mail = MimeMessage(Session.getDefaultInstance(Properties()), Base64.getUrlDecoder().decode(JSONObject(sent).getString("raw")).inputStream())
        assertEquals("Your photo", mail.subject)
        // Part 0 is the text body and part 1 the attached photo, byte for byte.
        val parts = mail.content as MimeMultipart
        assertEquals("Thanks for coming", parts.getBodyPart(0).content)
        assertEquals(photo.name, parts.getBodyPart(1).fileName)
        assertArrayEquals(photo.readBytes(), parts.getBodyPart(1).inputStream.readBytes())
    }

    /**
     * The host starts the app's FacebookInitProvider at launch and grants it INTERNET. The SDK's own
     * background calls to Facebook's servers (settings, event logs) are kept from running.
     */
    private fun startFacebookSdk() {
        // An executor that drops every task keeps the SDK's background work from running.
        FacebookSdk.setExecutor { }
        // Events are sent only on an explicit flush, which nothing here asks for.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    @Test
    fun facebookNeedsATokenThenHandsThePhotoToTheShareDialog() {
        startFacebookSdk()
        AccessToken.setCurrentAccessToken(null)
        val activity = launch(ShareActivity::class.java, shareIntent())
        activity.click(R.id.facebookButton)
        assertEquals(string(R.string.unset_facebook), toast())

        // Any token for the SDK's application id counts as logged in. Its other fields are left
        // null.
        AccessToken.setCurrentAccessToken(AccessToken("token", FacebookSdk.getApplicationId(), "1", null, null, null, null, null, null, null))
        activity.click(R.id.facebookButton)
        val dialog = shadowOf(activity).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, dialog.component!!.className)
        // The dialog's arguments carry one media URI whose first two path segments are the call id
        // and the attachment name in the SDK's attachment store.
        val media = Uri.parse(dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)!!.getBundle("params")!!.getStringArray("media")!!.single())
        val photo = BitmapFactory.decodeFile(NativeAppCallAttachmentStore.openAttachment(UUID.fromString(media.pathSegments[0]), media.pathSegments[1])!!.path)
        assertEquals(listOf(CaptureManager.editedBitmap!!.width, CaptureManager.editedBitmap!!.height), listOf(photo.width, photo.height))
        assertTrue(activity.shown(R.id.progressBarPanel))
        // The SDK builds the result from the request intent and an empty Bundle, as a finished
        // share returns it.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, Bundle(), null))
        assertEquals(string(R.string.ok_facebook_share), toast())
        assertFalse(activity.shown(R.id.progressBarPanel))

        // A video needs the Facebook app, which is not installed.
        val video = launch(ShareVideoActivity::class.java, videoIntent())
        video.click(R.id.facebookButton)
        assertEquals(string(R.string.fail_facebook_share), toast())
        AccessToken.setCurrentAccessToken(null)
    }

    @Test
    fun onlineSharesNeedANetwork() {
        val activity = launch(ShareActivity::class.java, shareIntent())
        // With no active network info, every online share must show the no-internet toast before
        // trying.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (button in listOf(R.id.qrcodeButton, R.id.facebookButton, R.id.mailButton)) {
            ShadowToast.reset()
            activity.click(button)
            assertEquals(string(R.string.no_internet), toast())
        }
    }

    @Test
    fun returnTakesTheForegroundBackAndLeavingDeletesAllButTheSavedPhoto() {
        SettingManager.localSavePath = tmp.newFolder().path
        // No FTP server listens here: the upload is refused and leaves its photo behind.
        SettingManager.ftpServerIp = "127.0.0.1"
        SettingManager.ftpUsername = "booth"
        // FTP and the QR code server both point at this host, so the QR code share runs and fails.
        SettingManager.qrcodeServerURL = "http://127.0.0.1"
        val foreground = File(SettingManager.defaultForgroundPicPath, "fp_1.png").path
        // Built through a controller so the test can drive pause, stop and destroy itself.
        val controller = Robolectric.buildActivity(ShareActivity::class.java, shareIntent(foreground)).setup()
        val activity = controller.get()
        activity.click(R.id.qrcodeButton)
        waitFor { toast() == string(R.string.fail_qrcode) }
        activity.click(R.id.localSaveButton)
        // After the failed upload and the save, exactly one temporary photo sits in the data
        // directory.
        assertEquals(1, tempPhotos(activity).size)

        activity.click(R.id.returnButton)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(foreground, back.getStringExtra("Foreground"))
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with the foreground path passed back
        // as the Foreground extra.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags)
        // The cleanup checked below follows this pause, stop and destroy.
        controller.pause().stop().destroy()
        assertEquals(0, tempPhotos(activity).size)
        assertEquals(1, File(SettingManager.localSavePath).list()!!.size)
        // The elvis chain is null only when both CaptureManager bitmaps are null.
        assertNull(CaptureManager.captureBitmap ?: CaptureManager.editedBitmap)
    }
}
