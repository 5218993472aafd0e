package com.obnerio.captureme

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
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
import kotlin.math.abs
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Android's print system, which Robolectric leaves out: it takes the job and lets the test end it. */
@Implements(PrintManager::class)
class PrintSystem {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += name to adapter
        return null
    }

    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    @Config(shadows = [PrintSystem::class])
    fun printHandsThePhotoToThePrintSystemAndWaitsForTheJob() {
        PrintSystem.jobs.clear()
        val activity = launch(ShareActivity::class.java, shareIntent())
        activity.click(R.id.printButton)
        val (name, adapter) = PrintSystem.jobs.single()
        assertEquals("CaptureMe", name)
        assertSame(CaptureManager.editedBitmap, adapter.field("mBitmap"))
        assertEquals(PrintHelper.SCALE_MODE_FIT, adapter.field("mFittingMode"))
        assertTrue(activity.shown(R.id.progressBarPanel))
        adapter.onFinish()
        assertFalse(activity.shown(R.id.progressBarPanel))

        val video = launch(ShareVideoActivity::class.java, videoIntent())
        video.click(R.id.printButton)
        assertEquals(string(R.string.fail_print), toast())
        assertFalse(video.shown(R.id.progressBarPanel))
        assertEquals(1, PrintSystem.jobs.size)
    }
}
