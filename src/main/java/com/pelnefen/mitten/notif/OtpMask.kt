/*
 * Holds one nullable package name in a shared StateFlow and mirrors it to the "notif" preferences
 * file; set calls load first, so the stored value is read before any change is compared or
 * written.
 */
package com.pelnefen.mitten.notif

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which package currently has OTP-style notifications masked (null = none). Module-scope
 * StateFlow so every observer shares one value; loaded lazily from and persisted to prefs.
 */
object OtpMask {
    private const val PREFS = "notif"
    private const val KEY = "otpMaskedPkg"

    private val _state = MutableStateFlow<String?>(null)
    val state: StateFlow<String?> = _state.asStateFlow()

    @Volatile private var loaded = false

    fun load(context: Context) {
        // The loaded flag is raised before reading, so every later call returns at once.
        if (loaded) return
        loaded = true
        _state.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    }

    fun set(context: Context, pkg: String?) {
        load(context)
        if (_state.value == pkg) return
        _state.value = pkg
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, pkg).apply()
    }
}
