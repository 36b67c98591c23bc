/*
 * Hosts a stack-based screen navigator in Compose. rememberMittenNav restores a MittenNav that
 * starts at Route.HOME, and MittenNavHost binds it to the current coroutine scope and application
 * context, then draws the top two routes of its stack. The nav's progress drives both layers: the
 * top page slides in from the right while the page below drifts left and darkens. Predictive back
 * feeds nav.scrub, and nav.busy raises a touch-swallowing overlay.
 */
package com.pelnefen.mitten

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
 * The saver lets the stack survive recreation; the initial list is used only when nothing was
 * saved.
 */
@Composable
fun rememberMittenNav(): MittenNav =
    rememberSaveable(saver = MittenNav.saver) { MittenNav(listOf(Route.HOME)) }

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
                                    translationX = -size.width * 0.26f * p
                                }.drawWithContent {
                                    drawContent()
                                    // Dimming is progress times 12% black, so 6% at 0.5,
                                    // lightening as the top layer slides away.
                                    drawRect(Color.Black.copy(alpha = nav.progress * 0.12f))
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
