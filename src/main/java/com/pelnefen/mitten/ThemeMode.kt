/*
 * This is the theme choice: follow the system setting, or force light or dark.
 */
package com.pelnefen.mitten

enum class ThemeMode { SYSTEM, LIGHT, DARK }
