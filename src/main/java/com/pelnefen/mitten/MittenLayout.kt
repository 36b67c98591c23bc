package com.pelnefen.mitten

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Layout constants shared across screens: edge inset and section rhythm. */
object MittenLayout {
  /** Screen edge inset. */
  val gutter: Dp = 20.dp

  /** Default section rhythm between blocks. */
  val gap: Dp = 18.dp
}
