/*
 * Draws the header, whose callback pushes the SETTINGS route onto navigation.
 */
package com.pelnefen.mitten

import androidx.compose.runtime.Composable

internal class HomeHeaderSlot(private val nav: MittenNav) {
    @Composable
    fun Content() {
        MittenHeader({ nav.push(Route.SETTINGS) })
    }
}
