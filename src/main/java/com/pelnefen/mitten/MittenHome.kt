/*
 * Holds two fixed HomeColors sets, light and dark, and hands out one per composition. colors()
 * reads LocalMittenDark, which defaults to false, so callers get the light set unless an ancestor
 * provides true. Both sets are built once, when the object first loads, and every caller shares
 * them.
 */
package com.pelnefen.mitten

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The home surface's own palette, drawn from literal values rather than the
 * [MittenColors] schemes.
 */
object MittenHome {
  /** Brand cream — the stage. */
  val cream = Color(0xFFFFF8EF)

  /**
   * These match deepCoral, cocoa and oat in MittenColors, but are public here so home code can
   * reach them directly.
   */
  val deepCoral = Color(0xFFB8452A)
  val cocoa = Color(0xFF3A2A22)
  val oat = Color(0xFFF3E7D7)

  private val light = HomeColors(
    bg = cream,
    ink = cocoa,
    text = cocoa,
    sub = Color(0xFF6B574B),
    icon = deepCoral,
    chipBg = cream,
    cardBg = oat,
    divider = Color(0xFFE6D6C2),
    chevron = Color(0xFF8A7B6F),
    footnote = Color(0xFF6B574B),
    switchOn = deepCoral,
    switchOff = Color(0xFFCDB8A3),
    thumb = cream,
    field = oat,
    online = Color(0xFF2F6B57),
    offline = Color(0xFF8A7B6F),
    noticeTitle = Color(0xFF7A2E1A),
    noticeSub = Color(0xFF8A5A45),
    error = Color(0xFFB3261E),
  )

  /**
   * The switchOn and thumb colors match the light set, so those two look the same in both modes.
   */
  private val dark = HomeColors(
    bg = Color(0xFF1F1814),
    ink = cream,
    text = cream,
    sub = Color(0xFFCDBBAA),
    icon = Color(0xFFF08A6E),
    chipBg = Color(0xFF2B221D),
    cardBg = Color(0xFF362B25),
    divider = Color(0xFF43362E),
    chevron = Color(0xFF9C8B7E),
    footnote = Color(0xFFCDBBAA),
    switchOn = deepCoral,
    switchOff = Color(0xFF5E4D42),
    thumb = cream,
    field = Color(0xFF362B25),
    online = Color(0xFF7CC4A8),
    offline = Color(0xFF9C8B7E),
    noticeTitle = Color(0xFFFFC9B3),
    noticeSub = Color(0xFFD9A58E),
    error = Color(0xFFFFB4AB),
  )

  /** The pair for the mode given by [LocalMittenDark]. */
  @Composable
  fun colors(): HomeColors = if (LocalMittenDark.current) {
    dark
  } else {
    light
  }
}
