package com.pelnefen.mitten

import androidx.compose.ui.graphics.Color

/** 系统色 */
private class SysColors(
    val bg: Color,
    val bg2: Color,
    val text: Color,
    val sub: Color,
    val blue: Color,
    val line: Color
)
