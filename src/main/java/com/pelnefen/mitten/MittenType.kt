package com.pelnefen.mitten

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Type roles: one serif seat (the wordmark, variable Fraunces set to
 * SOFT 100 / opsz 26, weight 600), everything else the system default font.
 */
object MittenType {
  /** Variable Fraunces instance, committed to SOFT 100 / opsz 26 at weight 600. */
  private val fraunces = FontFamily(
    Font(
      R.font.fraunces_variable,
      weight = FontWeight.W600,
      variationSettings = FontVariation.Settings(
        FontVariation.weight(600),
        FontVariation.Setting("SOFT", 100f),
        FontVariation.Setting("opsz", 26f),
      ),
    ),
  )

  /** Wordmark font size in sp. */
  private const val WORDMARK_SIZE = 26f

  /** Korean locale applied to the text roles. */
  private val ko = LocaleList("ko-KR")

  /** Paragraph line breaking for the Korean text roles. */
  private val keepAll = LineBreak.Paragraph

  /** The page-title seat. */
  val pageTitle = TextStyle(
    fontSize = 28.sp,
    fontWeight = FontWeight.W700,
    localeList = ko,
    lineHeight = 36.sp,
    lineBreak = keepAll,
  )

  /** The in-app brand wordmark seat. */
  val wordmark = TextStyle(
    fontSize = WORDMARK_SIZE.sp,
    fontWeight = FontWeight.W600,
    fontFamily = fraunces,
    letterSpacing = (-0.02).em,
  )

  /** Section heading. */
  val title = TextStyle(
    fontSize = 20.sp,
    fontWeight = FontWeight.W700,
    localeList = ko,
    lineHeight = 28.sp,
    lineBreak = keepAll,
  )

  /** Small heading. */
  val smallTitle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.W700,
    localeList = ko,
    lineHeight = 22.sp,
    lineBreak = keepAll,
  )

  /** Body copy — readable default for running text. */
  val body = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.W400,
    localeList = ko,
    lineHeight = 24.sp,
    lineBreak = keepAll,
  )

  /** Small text. */
  val small = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.W500,
    localeList = ko,
    lineHeight = 20.sp,
    lineBreak = keepAll,
  )

  /** Button labels. */
  val button = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.W700,
    localeList = ko,
    lineHeight = 22.sp,
    lineBreak = keepAll,
  )
}
