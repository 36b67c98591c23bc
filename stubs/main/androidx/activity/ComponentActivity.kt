// Stands in for androidx.activity.ComponentActivity (Google's Maven only): result launchers for permission requests, back handling and the Compose host.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import androidx.activity.compose.ComposeHost
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {

    /** The launchers in registration order; a launcher's request code is [REQUEST_BASE] + its index. */
    private val requests = mutableListOf<(Array<String>, IntArray) -> Unit>()

    /** Enabled back handlers take a back press, the one registered last first. */
    internal val backHandlers = mutableListOf<BackHandlerEntry>()

    /** The composition that setContent hosts, if any. */
    internal var composeHost: ComposeHost? = null

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val code = REQUEST_BASE + requests.size
        requests += { permissions, grants ->
            callback.onActivityResult(contract.result(permissions.zip(grants.toList()).associate { (p, g) -> p to (g == PackageManager.PERMISSION_GRANTED) }))
        }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val permissions = contract.permissions(input)
                // Already granted: the answer comes at once, on the main looper, without asking.
                if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                    val grants = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
                    Handler(mainLooper).post { onRequestPermissionsResult(code, permissions, grants) }
                } else {
                    requestPermissions(permissions, code)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val deliver = requests.getOrNull(requestCode - REQUEST_BASE)
        if (deliver != null) deliver(permissions, grantResults)
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val handler = backHandlers.lastOrNull { it.enabled }
        if (handler != null) handler.handle(emptyList()) else super.onBackPressed()
    }

    override fun onDestroy() {
        composeHost?.close()
        composeHost = null
        super.onDestroy()
    }

    /** A back handler registered by PredictiveBackHandler: it gets the gesture's events, then the back. */
    internal abstract class BackHandlerEntry {
        var enabled = true
        abstract fun handle(events: List<BackEventCompat>)
    }

    private companion object {
        const val REQUEST_BASE = 0xA000
    }
}
