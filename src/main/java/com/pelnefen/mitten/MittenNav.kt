/*
 * Keeps a back stack of routes and one shared progress value that a drawing layer uses to animate
 * between the top route and the one below it. Pushes, pops, predictive-back gestures and resets
 * all go through one transition path, which launches a coroutine, marks the navigator busy and
 * stamps the run with a generation number. When a run ends, it restores the resting state and
 * replays one queued pop, but only if no newer run or reset has replaced it. Transitions need a
 * scope to be set; without one, every change snaps to rest.
 */
package com.pelnefen.mitten

import android.content.Context
import android.provider.Settings
import androidx.activity.BackEventCompat
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.MotionDurationScale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * App-Stack navigation backed by data: the [stack] is a plain [SnapshotStateList] of [Route],
 * and a single [progress] scrubs the transition between the top route and the one beneath it.
 *
 *  - [pop] animates [progress] `1f → 0f` — the top card bays out to reveal the one beneath.
 *  - [push] animates `0f → 1f` over whatever sits just under the new top.
 */
class MittenNav(initial: List<Route>) {

    /** The whole App-Stack, bottom first. */
    val stack: SnapshotStateList<Route> = mutableStateListOf<Route>().apply { addAll(initial) }

    /** `0f` = the transition's start, `1f` = its end. */
    internal var progress by mutableFloatStateOf(1f)

    /**
     * True while a transition coroutine or a back-gesture [scrub] owns [progress], so two
     * interactions never drive it at once.
     */
    internal var busy by mutableStateOf(false)

    /** Scope transitions are launched in; while null, transitions snap straight to rest. */
    internal var scope: CoroutineScope? = null

    /** Used only to read the system's animator duration scale. */
    internal var context: Context? = null

    /**
     * Id of the current interaction. [reset] and [transition] bump it; a coroutine that finds
     * it changed knows it is stale and leaves [busy] and [progress] alone.
     */
    internal var generation = 0

    /** The transition in flight, if any — so [reset] can cancel it. */
    internal var job: Job? = null

    /** Pops requested while [busy]; replayed one at a time when the running transition ends. */
    private var pendingPops = 0

    /** The route on top of the stack, or [Route.HOME] when the stack is empty. */
    val top: Route get() = stack.lastOrNull() ?: Route.HOME

    /** Adds `route` on top of the stack and animates it into view. */
    fun push(route: Route) {
        // Unlike pop, a push made while busy is dropped, not queued, and pushing the route already
        // on top does nothing.
        if (busy || top == route) return
        transition {
            // Progress goes to 0 before the add, so the new top first draws at the start of its
            // slide-in.
            progress = 0f
            stack.add(route)
            settle(1f)
        }
    }

    /** Tucks the current top card away, revealing the one beneath. */
    fun pop() {
        if (busy) { pendingPops++; return }
        if (stack.size < 2) return
        transition {
            settle(0f)
            finishPop()
        }
    }

    /**
     * Runs [block] as the single active transition. Without a [scope] nothing is launched:
     * the cursor snaps to rest and queued pops are dropped.
     */
    private fun transition(block: suspend () -> Unit) {
        // Without a scope the block never runs, so a push or pop made here leaves the stack
        // unchanged.
        val scope = scope ?: run {
            progress = 1f
            busy = false
            pendingPops = 0
            return
        }
        busy = true
        val mine = ++generation

        // UNDISPATCHED runs the block right away on the caller until it first suspends, so the
        // stack change is visible as soon as push returns.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try { block() } finally {
                // A reset or a newer transition raises generation, so a stale run leaves the state
                // to its successor.
                if (generation == mine) {
                    job = null
                    progress = 1f
                    busy = false
                    drainPending()
                }
            }
        }
    }

    /** Runs one queued pop, if the stack allows — so no tap is silently lost. */
    private fun drainPending() {
        if (pendingPops == 0) return
        // Each finished transition replays at most one queued pop, and that pop's own finish
        // replays the next, so queued pops run one after another.
        pendingPops--
        if (stack.size > 1) pop() else pendingPops = 0
    }

    /**
     * Cancels any running interaction, drops queued pops and collapses the stack to its bottom
     * route (or [Route.HOME] if it was empty), at rest.
     */
    fun reset() {
        // Generation is raised before the cancel, so the cancelled coroutine's finally block sees
        // a mismatch and does not reset busy or progress, or replay pops.
        generation++
        job?.cancel()
        job = null
        pendingPops = 0
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) stack.add(Route.HOME)
        progress = 1f
        busy = false
    }

    /**
     * Removes the revealed-away top card from the stack. Shared by [pop] and by a predictive-back
     * gesture that committed — both settled on 0, so both leave the cursor back at rest.
     */
    internal fun finishPop() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        progress = 1f
    }

    /**
     * Drives [progress] from a predictive-back gesture. When the gesture completes the top card
     * is popped; when it is cancelled the card settles back into place. With nothing to scrub,
     * the events are drained and a plain [pop] is requested.
     */
    internal suspend fun scrub(events: Flow<BackEventCompat>) {
        if (busy || stack.size < 2) {
            // The events are drained without moving progress, and pop then either queues itself
            // while busy or does nothing on a one-route stack.
            events.collect {}
            pop()
            return
        }

        busy = true
        // The gesture takes the current generation without raising it, so only a reset or another
        // transition makes it stale.
        val mine = generation
        try {
            events.collect {
                // The gesture's progress is reversed, so a swipe at 0.3 sets progress to 0.7 and
                // the top card starts leaving.
                if (generation == mine) progress = 1f - it.progress.coerceIn(0f, 1f)
            }
        } catch (e: CancellationException) {
            // Gesture cancelled: put the card back unless a reset already took over.
            if (generation == mine) transition { settle(1f) }
            throw e
        }

        if (generation != mine) return // a reset owns the cursor now
        transition {
            settle(0f)
            finishPop()
        }
    }

    /**
     * Reads the global setting on each call, and falls back to 1 when no context is set.
     */
    private fun durationScale(): Float =
        context?.let { Settings.Global.getFloat(it.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) } ?: 1f

    /**
     * Glides `progress` to [to] with [EASE]. Honours the system's animator duration scale: at `0`
     * it lands at once instead of animating.
     */
    internal suspend fun settle(to: Float) {
        val from = progress
        // Returns when there is nothing to animate, such as settling to 1 when already at rest.
        if (from == to) return
        val scale = durationScale()
        if (scale == 0f) { progress = to; return }

        // The time scales with the distance: 360 × 1 × |0 − 0.4| gives 144 ms, and a system scale
        // of 0.5 gives 72 ms, with a floor of 1 ms.
        val ms = (DURATION_MS * scale * abs(to - from)).toInt().coerceAtLeast(1)
        // The system scale is already folded into `ms`, so the animation itself runs unscaled.
        withContext(NoScale) { animate(from, to, 0f, tween(ms, easing = EASE)) { v, _ -> progress = v } }
    }

    private object NoScale : MotionDurationScale { override val scaleFactor = 1f }

    companion object {
        /**
         * Length of a full 0-to-1 sweep at a system scale of 1.
         */
        const val DURATION_MS = 360
        const val SCRIM = 0.12f
        const val PARALLAX = -.26f

        /** A bezier with no undershoot, so progress stays within 0..1. */
        val EASE = CubicBezierEasing(.32f, .72f, 0f, 1f)

        /** Saves the stack by route name; unknown names are dropped and HOME is always the bottom. */
        val Saver: Saver<MittenNav, List<String>> = Saver(
            save = { nav -> nav.stack.map { it.name } },
            restore = { names ->
                val routes = names
                    .mapNotNull { runCatching { Route.valueOf(it) }.getOrNull() }
                    .filter { it != Route.HOME }
                MittenNav(listOf(Route.HOME) + routes)
            },
        )
    }
}
