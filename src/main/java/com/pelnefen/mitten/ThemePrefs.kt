/*
 * Keeps the manual theme override as Compose state so that readers recompose when it changes. load
 * reads it from the "ui" prefs file, set updates it and persists it by enum name, and isDark
 * resolves a mode against the system dark flag.
 */
package com.pelnefen.mitten

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 手动主题覆盖,持久化在 SharedPreferences 中;无记录或无法识别时为 SYSTEM。
 */
object ThemePrefs {
    private const val FILE = "ui"
    private const val KEY = "themeMode"

    var mode by mutableStateOf(ThemeMode.SYSTEM)
        private set

    fun load(context: Context) {
        mode = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.let { name -> ThemeMode.values().find { it.name == name } }
            ?: ThemeMode.SYSTEM
    }

    fun set(context: Context, value: ThemeMode) {
        // The state is assigned before the asynchronous apply, so the UI switches immediately.
        mode = value
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, value.name).apply()
    }

    fun isDark(value: ThemeMode, systemDark: Boolean): Boolean = when (value) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
}
