package com.obnerio.captureme

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.widget.TabHost
import com.facebook.internal.FacebookInitProvider
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** Empty shadows, named in robolectric.properties, so that the real TabHost and TabSpec run. */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec

private val controllers = mutableListOf<ActivityController<*>>()

/**
 * Starts an activity as the host does and answers its permission requests as a user who taps
 * "Allow" (or, with PERMISSION_DENIED, "Don't allow") on the system dialog.
 */
fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null, answer: Int = PackageManager.PERMISSION_GRANTED): T {
    val controller = Robolectric.buildActivity(activityClass, intent).setup()
    controllers.add(controller)
    val activity = controller.get()
    answerRequestedPermissions(activity, answer)
    return activity
}

/** Starts the activity that the given one started last, with the intent it was started with. */
fun launchNext(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

fun answerRequestedPermissions(activity: Activity, answer: Int) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { answer })
    idle()
}

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Runs the main looper until the condition holds, while background threads do their work. */
fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(50)
        idle()
    }
}

val downloads: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

private val pristine = mutableMapOf<Field, Any?>()

/**
 * Each test begins at a first run on a new device: the app's objects keep their state for the
 * whole run, so their fields are set back to the values they had at the start, SettingManager is
 * set up again and its copies out of the drawables are waited for.
 */
abstract class AppTest {
    @Before
    fun firstRun() {
        for (type in listOf(SettingManager::class.java, CaptureManager::class.java, Class.forName("com.obnerio.captureme.CommonKtKt"))) {
            for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }) {
                field.isAccessible = true
                if (field in pristine) field.set(null, pristine[field]) else pristine[field] = field.get(null)
            }
        }
        // The host's part: on a device the providers the manifest declares start with the app.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.obnerio.captureme.FacebookInitProvider")
        val app = RuntimeEnvironment.getApplication()
        SettingManager.init(app.getExternalFilesDir(null)!!.absolutePath, app)
        Thread.getAllStackTraces().keys.filter { it.name in setOf("StickerThread", "PictureThread", "AnimationThread") }
            .forEach { it.join(20000) }
    }

    @After
    fun closeActivities() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        CaptureManager.reset()
    }
}
