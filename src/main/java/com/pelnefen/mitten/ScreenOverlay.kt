/*
 * Renders either a full-screen box in the background colour that hosts the current guide, or the
 * clip card area, which crossfades over 240 ms between its open and closed states. It is called as
 * a composable function, and the overlay flag alone picks the branch. The guide, card and
 * navigation state all come from the constructor.
 */
package com.pelnefen.mitten

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.pelnefen.mitten.link.LinkState
import com.pelnefen.mitten.link.PairedMac

/** 가이드 오버레이, 또는 크로스페이드로 전환되는 클립 카드 화면. */
internal class ScreenOverlay(
    private val bg: Color,
    private val activity: MainActivity,
    private val lastGuide: MutableState<MainActivity.Guide?>,
    private val shown: PairedMac?,
    private val linkState: LinkState,
    private val nav: MittenNav,
    private val mac: PairedMac?,
) {

    @Composable
    operator fun invoke(overlay: Boolean) {
        // The guide is read before branching, so a null guide in overlay mode still draws the
        // background box, just empty.
        val g = lastGuide.value
        if (overlay) {
            Box(
                Modifier.fillMaxSize().background(bg),
                contentAlignment = Alignment.TopStart,
            ) { if (g != null) activity.GuideHost(shown, g) }
        } else {
            // 카드가 닫혀 페이드아웃하는 동안에도 내용이 보이도록 마지막으로 열린 카드를 남겨 둔다.
            val lastClipCard = remember { mutableStateOf(activity.clipCard) }
            activity.clipCard?.let { lastClipCard.value = it }
            // The crossfade target is only whether any card is open, so going straight from one
            // card to another starts no fade; ScreenClipCard gets the remembered state rather than
            // the live card.
            Crossfade(targetState = activity.clipCard != null, animationSpec = tween(MittenMotion.BASE_MS, easing = MittenMotion.BASE_EASE), label = "clipCard") { open ->
                if (open) ScreenClipCard(bg, activity, linkState, shown, nav, mac, lastClipCard)
            }
        }
    }
}
