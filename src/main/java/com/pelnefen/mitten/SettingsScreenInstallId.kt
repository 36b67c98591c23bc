/*
 * Suspends to fetch the install id from UsageStats for this activity.
 */
package com.pelnefen.mitten

import com.pelnefen.mitten.stats.UsageStats

internal class SettingsScreenInstallId(private val activity: MainActivity) {

    suspend operator fun invoke(): String = UsageStats.installId(activity)
}
