package com.pelnefen.mitten

import androidx.compose.ui.graphics.Color

/** Every color the home screen and its cards paint. */
class HomeColors(
  val bg: Color,
  val ink: Color,
  val text: Color,
  val sub: Color,
  val icon: Color,
  val chipBg: Color,
  val cardBg: Color,
  val divider: Color,
  val chevron: Color,
  val footnote: Color,
  val switchOn: Color,
  val switchOff: Color,
  val thumb: Color,
  val field: Color,
  val online: Color,
  val offline: Color,
  val noticeTitle: Color,
  val noticeSub: Color,
  val error: Color,
)
