package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/**
 * 手机状态。
 * 电量、充电、网络、型号、Android、响铃模式和勿扰、通知策略访问权限，
 * 各字段均可为空。
 */
@Serializable
data class PhoneState(
    val battery: Int? = null,
    val charging: Boolean? = null,
    val network: String? = null,
    val signal: Int? = null,
    val wifi: String? = null,
    val model: String? = null,
    val android: String? = null,
    val ringer: String? = null,
    val ringVolume: Int? = null,
    val ringMax: Int? = null,
    val dnd: Boolean? = null,      // 勿扰是否开启
    val policyAccess: Boolean? = null, // 是否已授通知策略访问权限
)
