package com.obnerio.captureme

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TabHost
import com.obnerio.captureme.utilities.SettingManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** Empty shadows, named in robolectric.properties, so that the real TabHost and TabSpec run. */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec

/**
 * Starts an activity as the host does and answers its permission requests as a user who taps
 * "Allow" on the system dialog.
 */
fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T {
    // SettingManager keeps its state for the whole run; each test starts from a first run.
    SettingManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(SettingManager, false)
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    grantRequestedPermissions(activity)
    return activity
}

fun grantRequestedPermissions(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    shadowOf(Looper.getMainLooper()).idle()
}
