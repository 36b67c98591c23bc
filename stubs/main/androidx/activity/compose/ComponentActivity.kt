// Stands in for androidx.activity.compose.setContent (Google's Maven only): the composition hosted in Compose desktop's ImageComposeScene on the app's main looper.
package androidx.activity.compose

import android.os.Handler
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import org.jetbrains.skia.Image

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val host = composeHost ?: ComposeHost(this).also { composeHost = it }
    host.setContent(content)
}

/**
 * One activity's screen: a phone-sized scene whose recomposition, effects and frames run on the
 * main looper, as the activity's window would on a device.
 */
internal class ComposeHost(private val activity: ComponentActivity) {
    private val handler = Handler(activity.mainLooper)
    private val density = activity.resources.displayMetrics.density
    val width = (WIDTH_DP * density).roundToInt()
    val height = (HEIGHT_DP * density).roundToInt()
    private val scene = ImageComposeScene(
        width, height,
        Density(density, activity.resources.configuration.fontScale),
        LooperDispatcher(handler),
    )
    private var closed = false

    /** The frame loop: a frame is drawn only when something changed or an animation waits. */
    private val frame = object : java.lang.Runnable {
        override fun run() {
            if (closed) return
            Snapshot.sendApplyNotifications()
            if (scene.hasInvalidations()) scene.render(now()).close()
            handler.postDelayed(this, FRAME_MS)
        }
    }

    init { handler.post(frame) }

    fun setContent(content: @Composable () -> Unit) {
        scene.setContent { CompositionLocalProvider(LocalContext provides activity, content = content) }
    }

    /** Draws the current screen; the caller closes the image. */
    fun render(): Image {
        Snapshot.sendApplyNotifications()
        return scene.render(now())
    }

    /** A finger down and up at [x], [y] in pixels; what it starts runs as the looper goes on. */
    fun tap(x: Float, y: Float) {
        // Hit testing reads the last layout, so bring it up to date first.
        render().close()
        val at = Offset(x, y)
        val t = SystemClock.uptimeMillis()
        scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = t, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = t + TAP_MS, type = PointerType.Touch)
    }

    /** A finger down at [x], [y], moved [dy] pixels in steps, held still, then lifted: a drag that does not fling. */
    fun drag(x: Float, y: Float, dy: Float) {
        render().close()
        var t = SystemClock.uptimeMillis()
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), timeMillis = t, type = PointerType.Touch)
        for (i in 1..DRAG_STEPS) {
            t += 16
            scene.sendPointerEvent(PointerEventType.Move, Offset(x, y + dy * i / DRAG_STEPS), timeMillis = t, type = PointerType.Touch)
        }
        t += 200
        scene.sendPointerEvent(PointerEventType.Move, Offset(x, y + dy), timeMillis = t, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y + dy), timeMillis = t, type = PointerType.Touch)
    }

    /** Types [text] into the focused field, one character as the keyboard commits it. */
    @OptIn(InternalComposeUiApi::class)
    fun type(text: String) {
        val source = object : java.awt.Component() {}
        for (ch in text) {
            val typed = java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, ch)
            scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, ch.code, false, false, false, false, typed))
        }
    }

    fun close() {
        closed = true
        handler.removeCallbacks(frame)
        scene.close()
    }

    private fun now() = SystemClock.uptimeMillis() * 1_000_000L

    /** Runs coroutines and their delays on the looper, so a paused looper's clock drives them. */
    @OptIn(InternalCoroutinesApi::class)
    private class LooperDispatcher(private val handler: Handler) : CoroutineDispatcher(), Delay {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            val resume = java.lang.Runnable { with(continuation) { resumeUndispatched(Unit) } }
            handler.postDelayed(resume, timeMillis.coerceAtLeast(0))
            continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
        }

        override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
            handler.postDelayed(block, timeMillis.coerceAtLeast(0))
            return DisposableHandle { handler.removeCallbacks(block) }
        }
    }

    private companion object {
        /** A phone-sized window in dp. */
        const val WIDTH_DP = 411
        const val HEIGHT_DP = 891
        const val FRAME_MS = 16L
        const val TAP_MS = 50L
        const val DRAG_STEPS = 10
    }
}
