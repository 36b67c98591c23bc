/*
 * Shows two info rows inside the caller's column: the Mac's fingerprint and this phone's
 * fingerprint, each passed through short before display.
 */
package com.pelnefen.mitten

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelnefen.mitten.link.PairedMac
import com.pelnefen.mitten.link.short

internal class SettingsScreenInfo(
    private val activity: MainActivity,
    private val mac: PairedMac,
    private val fp: String,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        with(activity) {
            InfoRow("맥 지문", short(mac.fp))
            InfoRow("이 폰 지문", short(fp), last = true)
        }
    }
}
