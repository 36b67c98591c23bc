/*
 * Adds one settings row with a laptop icon and the paired Mac's name; tapping it pushes the MAC
 * route onto navigation.
 */
package com.pelnefen.mitten

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelnefen.mitten.link.PairedMac

internal class SettingsScreenMacRow(private val mac: PairedMac, private val nav: MittenNav) {

    @Composable
    operator fun ColumnScope.invoke() {
        FeatureRow(FeatureIcon.LAPTOP, "페어링된 맥", mac.name, true, onClick = { nav.push(Route.MAC) })
    }
}
