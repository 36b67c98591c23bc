@file:JvmName("MittenColorsKt")

package com.pelnefen.mitten

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Which of the two palettes is in effect; `false` (light) unless provided.
 * Read by [MittenHome.colors] to pick its light or dark pair.
 */
val LocalMittenDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
