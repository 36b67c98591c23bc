/*
 * Keeps a back stack of routes and one shared progress value that a drawing layer uses to animate
 * between the top route and the one below it. Pushes, pops, predictive-back gestures and resets
 * all go through one transition path, which launches a coroutine, marks the navigator busy and
 * stamps the run with a generation number. When a run ends, it restores the resting state and
 * replays one queued pop, but only if no newer run or reset has replaced it. Transitions need a
 * scope to be set; without one, every change snaps to rest.
 *
 * Hosts a stack-based screen navigator in Compose. rememberMittenNav restores a MittenNav that
 * starts at Route.HOME, and MittenNavHost binds it to the current coroutine scope and application
 * context, then draws the top two routes of its stack. The nav's progress drives both layers: the
 * top page slides in from the right while the page below drifts left and darkens. Predictive back
 * feeds nav.scrub, and nav.busy raises a touch-swallowing overlay.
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
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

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

/**
 * The saver lets the stack survive recreation; the initial list is used only when nothing was
 * saved.
 */
@Composable
fun rememberMittenNav(): MittenNav =
    rememberSaveable(saver = MittenNav.Saver) { MittenNav(listOf(Route.HOME)) }

@Composable
fun MittenNavHost(
    nav: MittenNav,
    color: Color,
    enabled: Boolean = true,
    content: @Composable (Route) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Reassigned on every recomposition, so the host that composed most recently owns the nav.
    nav.scope = scope
    nav.context = LocalContext.current.applicationContext

    // 离开组合时重置导航器。
    // 仅当导航器仍归属本组合的 scope 时才清（换屏会先新建 MittenNavHost 再退旧，
    // 旧 onDispose 不能误清在用中的新 Nav）。
    DisposableEffect(nav) {
        onDispose {
            nav.reset()
            if (nav.scope === scope) nav.scope = null
        }
    }

    // 单一 stack 的手势返回：仅当可返回（stack.size>1）才订阅 PredictiveBack，
    // 根页不抢系统返回。
    val predictive = enabled && nav.stack.size > 1
    PredictiveBackHandler(predictive) { progress ->
        nav.scrub(progress)
    }

    val stack = nav.stack
    // 栈深变化时清除焦点。
    val focusManager = LocalFocusManager.current
    LaunchedEffect(stack.size) {
        focusManager.clearFocus()
    }
    // 仅顶两层参与组合；progress 决定顶层与下一层的位移和遮暗。
    val layers = stack.takeLast(2)
    Box(Modifier.fillMaxSize()) {
        layers.forEachIndexed { idx, route ->
            // key(route) 让每屏的组合状态随它的 route 走。
            key(route) {
                // Only the last entry slides and catches touches; the other is the page revealed
                // during a back swipe.
                val top = idx == layers.lastIndex
                Box(
                    Modifier
                        .fillMaxSize()
                        .then(
                            if (top) Modifier.graphicsLayer {
                                // Progress 1 means fully in place; on a 1000px-wide screen,
                                // progress 0.5 shifts the layer 500px right and 0 pushes it fully
                                // off-screen.
                                translationX = (1f - nav.progress) * size.width
                            }.drawBehind {
                                val p = nav.progress
                                if (p < 1f) {
                                    // A 24dp strip just left of the top layer's edge, fading to 8%
                                    // black, skipped once the layer is fully in.
                                    val w = 24.dp.toPx()
                                    drawRect(
                                        Brush.horizontalGradient(
                                            listOf(Color.Transparent, Color.Black.copy(0.08f)),
                                            startX = -w, endX = 0f,
                                        ),
                                        topLeft = Offset(-w, 0f),
                                        size = Size(w, size.height),
                                    )
                                }
                            }.pointerInput(Unit) {
                                // Listening without consuming still makes this layer a hit target,
                                // so touches on it do not fall through to the earlier sibling
                                // beneath.
                                awaitPointerEventScope {
                                    while (true) awaitPointerEvent()
                                }
                            }
                            else Modifier
                                .clearAndSetSemantics { }
                                .focusProperties {
                                    canFocus = false
                                    enter = { FocusRequester.Cancel }
                                }
                                .focusGroup()
                                .graphicsLayer {
                                    val p = nav.progress
                                    // Hidden once the top layer is fully in; during a swipe it
                                    // shifts left by 26% of its width times progress, e.g. 130px
                                    // at 0.5 on 1000px.
                                    alpha = if (p < 1f) 1f else 0f
                                    translationX = size.width * MittenNav.PARALLAX * p
                                }.drawWithContent {
                                    drawContent()
                                    // Dimming is progress times 12% black, so 6% at 0.5,
                                    // lightening as the top layer slides away.
                                    drawRect(Color.Black.copy(alpha = nav.progress * MittenNav.SCRIM))
                                })
                        .background(color),
                ) { content(route) }
            }
        }

        // busy 时铺一层吞掉所有触点的遮罩。
        if (nav.busy) {
            // Declared after the layers so it sits on top; consuming every change blocks gestures
            // in the pages below.
            Box(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) awaitPointerEvent().changes.forEach { it.consume() }
                    }
                },
            )
        }
    }
}
