package com.pelnefen.mitten

import androidx.compose.animation.core.CubicBezierEasing

/** The shell's base motion values. */
object MittenMotion {
  /** Base transition duration in milliseconds. */
  const val BASE_MS = 240

  /** cubic-bezier(.2,.8,.2,1) — the base easing for state transitions. */
  val BASE_EASE = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
}
