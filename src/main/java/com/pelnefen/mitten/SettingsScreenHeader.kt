/*
 * Draws the settings header; its back action pops the navigation stack.
 */
package com.pelnefen.mitten

import androidx.compose.runtime.Composable

internal class SettingsScreenHeader(private val nav: MittenNav) {

    @Composable
    operator fun invoke() { MittenBackHeader("설정", nav::pop) }
}
