/*
 * Shows setup actions only after the cdm flow has been tried: a register button that starts
 * companion association with the Mac's Bluetooth address, and a link to the system Bluetooth
 * settings.
 */
package com.pelnefen.mitten

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable

import com.pelnefen.mitten.link.MacCompanion
import com.pelnefen.mitten.link.PairedMac

internal class SetupButtons(private val mac: PairedMac, private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        if (mac.bt != null && "cdm" in activity.flowTried) {
            // CDM 흐름을 시도했고 블루투스 주소가 있을 때만 등록 버튼을 보여 준다.
            MittenButton(
                "등록하기",
                {
                    // The old error is cleared before each attempt, and the callback stores any
                    // reported error and then increments activity.refresh.
                    activity.cdmError = null
                    MacCompanion.associate(activity, mac.bt) { e -> activity.cdmError = e; activity.refresh += 1 }
                },
            )
        }
        if ("cdm" in activity.flowTried) {
            MittenTextButton("블루투스 설정 열기", { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) })
        }
    }
}
