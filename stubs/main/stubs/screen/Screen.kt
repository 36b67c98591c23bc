// Stands in for the device's display, touch screen, keyboard and back gesture: what a host run calls to see and drive an activity's Compose screen.
package stubs.screen

import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Call on the main looper's thread (the test thread under Robolectric), after setContent. Taps and
 * backs start work on the main looper: idle it before the next render.
 */
object Screen {
    /** Writes the current screen as a PNG: 411 x 891 dp at the display's density. */
    fun render(activity: ComponentActivity, file: File) {
        host(activity).render().use { image ->
            file.writeBytes(requireNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        }
    }

    /** Taps the point [x], [y] in the PNG's pixels. */
    fun tap(activity: ComponentActivity, x: Float, y: Float) = host(activity).tap(x, y)

    /** Drags a finger from [x], [y] by [dy] pixels (negative: up, which scrolls the page down). */
    fun drag(activity: ComponentActivity, x: Float, y: Float, dy: Float) = host(activity).drag(x, y, dy)

    /** Types [text] from the keyboard into the focused field. */
    fun type(activity: ComponentActivity, text: String) = host(activity).type(text)

    /**
     * A back press. With [progress] it is a predictive back gesture from the left edge that goes
     * through those points (0 to 1) before it is committed.
     */
    @Suppress("DEPRECATION")
    fun back(activity: ComponentActivity, vararg progress: Float) {
        val handler = activity.backHandlers.lastOrNull { it.enabled }
        if (progress.isEmpty() || handler == null) { activity.onBackPressed(); return }
        val host = host(activity)
        handler.handle(progress.map { BackEventCompat(it * host.width, host.height / 2f, it, BackEventCompat.EDGE_LEFT) })
    }

    private fun host(activity: ComponentActivity) =
        checkNotNull(activity.composeHost) { "${activity.javaClass.simpleName} has no setContent" }
}
