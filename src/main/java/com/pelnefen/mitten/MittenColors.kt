package com.pelnefen.mitten

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The two brand palettes, light and dark, as Material color schemes. */
object MittenColors {

  // cream #fff8ef
  private val cream = Color(0xFFFFF8EF)

  // cocoa #3a2a22
  private val cocoa = Color(0xFF3A2A22)

  // oat #f3e7d7
  private val oat = Color(0xFFF3E7D7)

  // #b8452a · light primary.
  private val deepCoral = Color(0xFFB8452A)

  // #e2603f · dark primary.
  private val coral = Color(0xFFE2603F)

  // #f2b544 · dark secondary.
  private val mustard = Color(0xFFF2B544)

  // #1f1814 · dark background.
  private val night = Color(0xFF1F1814)

  /** Light brand scheme. */
  val light: ColorScheme = lightColorScheme(
    primary = deepCoral,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDBD0),
    onPrimaryContainer = Color(0xFF3D0B00),
    secondary = Color(0xFF7A5900),
    secondaryContainer = Color(0xFFFFDEA6),
    onSecondaryContainer = Color(0xFF261900),
    background = cream,
    onBackground = cocoa,
    surface = cream,
    onSurface = cocoa,
    surfaceVariant = oat,
    onSurfaceVariant = Color(0xFF6B574B),
    outline = Color(0xFFD9C7B3),
    outlineVariant = Color(0xFFEADBC8),
    surfaceContainer = cream,
    surfaceContainerHigh = cream,
    surfaceContainerHighest = oat,
    surfaceContainerLow = cream,
    surfaceContainerLowest = Color.White,
  )

  /** Dark brand scheme on the night background. */
  val dark: ColorScheme = darkColorScheme(
    primary = coral,
    onPrimary = cocoa,
    primaryContainer = Color(0xFF8E2F17),
    onPrimaryContainer = Color(0xFFFFDBD0),
    secondary = mustard,
    onSecondary = cocoa,
    background = night,
    onBackground = Color(0xFFF3E9DD),
    surface = night,
    onSurface = Color(0xFFF3E9DD),
    surfaceVariant = Color(0xFF3A2E26),
    onSurfaceVariant = Color(0xFFB8ADA2),
    outline = Color(0xFF5A4F47),
    outlineVariant = Color(0xFF3A2E26),
    surfaceContainer = Color(0xFF2A201A),
    surfaceContainerHigh = Color(0xFF2A201A),
    surfaceContainerHighest = Color(0xFF3A2E26),
    surfaceContainerLow = Color(0xFF2A201A),
    surfaceContainerLowest = night,
  )
}

/**
 * Which of the two palettes is in effect; `false` (light) unless provided.
 * Read by [MittenHome.colors] to pick its light or dark pair.
 */
val LocalMittenDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
