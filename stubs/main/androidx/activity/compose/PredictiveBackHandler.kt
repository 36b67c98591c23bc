// Stands in for androidx.activity.compose.PredictiveBackHandler (Google's Maven only): back presses and gestures of the hosting ComponentActivity reach onBack.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

@Composable
fun PredictiveBackHandler(
    enabled: Boolean = true,
    onBack: suspend (progress: Flow<BackEventCompat>) -> Unit,
) {
    val currentOnBack by rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current.componentActivity()
    val entry = remember(activity) {
        object : ComponentActivity.BackHandlerEntry() {
            /**
             * Unlike the library, this stub runs onBack only after the back is committed, with
             * every gesture event already queued. The library starts onBack when the gesture
             * begins, feeds events as they come, and cancels onBack if the gesture is abandoned.
             */
            override fun handle(events: List<BackEventCompat>) {
                // The gesture's events, then its end: the flow completes when the back is committed.
                val channel = Channel<BackEventCompat>(Channel.UNLIMITED)
                events.forEach { channel.trySend(it) }
                channel.close()
                scope.launch { currentOnBack(channel.consumeAsFlow()) }
            }
        }
    }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(activity, entry) {
        activity.backHandlers += entry
        onDispose { activity.backHandlers -= entry }
    }
}

private tailrec fun Context.componentActivity(): ComponentActivity = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.componentActivity()
    else -> error("PredictiveBackHandler needs a ComponentActivity")
}
