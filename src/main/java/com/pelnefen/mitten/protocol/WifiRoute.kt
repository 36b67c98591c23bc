/*
 * Classifies a refused socket bind and picks a reconnection plan based on Wi-Fi state and whether
 * the host is in a local subnet.
 */
package com.pelnefen.mitten.protocol

object WifiRoute {
    /** bind 거부 후 재연결 계획 — ① 와이파이 연결? ② 호스트가 주어진 서브넷 중 하나에 속하나? (순수 계산, android.* 금지.) */
    enum class Plan { UNBOUND, NO_WIFI, NOT_LOCAL }

    /** 예외 원인 사슬(최대 8단계)에 "EPERM" 과 함께 bind 또는 network 를 언급하는 메시지가 있는가 — 메시지 문자열로만 판정. */
    fun isBindRefused(e: Throwable): Boolean = generateSequence(e) { it.cause }.take(8).any {
        // A cause with no message is treated as empty text and does not match.
        val m = it.message ?: ""
        m.contains("EPERM") && (m.lowercase().contains("bind") || m.lowercase().contains("network"))
    }

    fun afterBindRefused(
        wifiConnected: Boolean,
        host: String,
        subnets: List<Pair<String, Int>>,
    ): Plan = when {
        // Wi-Fi is checked first, so with Wi-Fi down the result is NO_WIFI even for a local host.
        !wifiConnected -> Plan.NO_WIFI
        // The first subnet that matches gives UNBOUND. An empty list falls through to NOT_LOCAL.
        subnets.any { (cidr, prefix) -> LocalAddress.inSubnet(host, cidr, prefix) } -> Plan.UNBOUND
        else -> Plan.NOT_LOCAL
    }
}
