/*
 * Runs the activity's Setup composable for the given Mac inside the caller's column, with the
 * activity as receiver.
 */
package com.pelnefen.mitten

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelnefen.mitten.link.PairedMac

internal class SettingsScreenSetup(private val activity: MainActivity, private val mac: PairedMac) {

    @Composable
    operator fun ColumnScope.invoke() { with(activity) { Setup(mac) } }
}
