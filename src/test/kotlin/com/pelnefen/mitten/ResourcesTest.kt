/*
 * Checks under Robolectric that a string resource and the manifest's entry points load as
 * packaged. It resolves intents and service actions within the app's own package and compares the
 * component class names returned. A component that fails to resolve gives null, which fails the
 * equality check instead of throwing.
 */
package com.pelnefen.mitten

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.service.notification.NotificationListenerService
import android.telecom.InCallService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The aapt-packaged res/ and the manifest, as Android loads them for the app. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun stringsAndManifestComponentsResolve() {
        assertEquals("Mitten 복사 자동 보내기", app.getString(R.string.clip_auto_label))

        val pm = app.packageManager
        // Setting the package limits resolution to this app's components; when nothing matches,
        // the safe calls yield null.
        fun activity(intent: Intent) = pm.resolveActivity(intent.setPackage(app.packageName), 0)?.activityInfo?.name
        fun service(action: String) = pm.resolveService(Intent(action).setPackage(app.packageName), 0)?.serviceInfo?.name
        assertEquals("com.pelnefen.mitten.MainActivity",
            activity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))
        // A mitten: pair link must open MainActivity, the same activity that handles the launcher
        // intent.
        assertEquals("com.pelnefen.mitten.MainActivity",
            activity(Intent(Intent.ACTION_VIEW, Uri.parse("mitten://pair?v=1&host=h&port=1&fp=ab&t=x"))))
        assertEquals("com.pelnefen.mitten.files.ShareActivity",
            activity(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")))
        assertEquals("com.pelnefen.mitten.link.Listener", service(NotificationListenerService.SERVICE_INTERFACE))
        assertEquals("com.pelnefen.mitten.link.CallService", service(InCallService.SERVICE_INTERFACE))
        assertEquals("com.pelnefen.mitten.clip.ClipAuto", service("android.accessibilityservice.AccessibilityService"))
        // single() fails unless the package declares exactly one provider, and that provider's
        // authority must be the fileprovider one that ClipTest expects in clipboard URIs.
        assertEquals("com.pelnefen.mitten.fileprovider",
            pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.single()?.authority)
    }
}
