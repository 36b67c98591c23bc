/*
 * Holds notification preferences as an immutable value, so changing a setting means building a new
 * instance.
 */
package com.pelnefen.mitten.protocol

/**
 * 通知设置。[overrides] 按包名覆盖是否启用；缺失的键回落到 NotifApps.DEFAULT_ON 列表。
 * OTP 与来电提醒默认开启。
 */
data class NotifSettings(
    val overrides: Map<String, Boolean> = emptyMap(),
    val otpEnabled: Boolean = true,
    val callAlerts: Boolean = true,
) {
    /**
     * An explicit false wins: overrides[pkg]=false disables pkg even when it is in DEFAULT_ON.
     */
    fun appEnabled(pkg: String): Boolean =
        overrides[pkg] ?: (pkg in NotifApps.DEFAULT_ON)
}
