/*
 * Immutable snapshot of the link: paired Mac, status, optional detail text, VPN flags, route used
 * and Mac capabilities; the defaults describe an idle link with nothing known.
 */
package com.pelnefen.mitten.link

import com.pelnefen.mitten.protocol.RemoteRoute

data class LinkState(
    val mac: PairedMac? = null,
    val status: Status = Status.IDLE,
    val detail: String? = null,
    val vpnBlocked: Boolean = false,
    // 연결에 쓰인 경로
    val route: RemoteRoute.Route? = null,
    val vpnExcluded: Boolean = false,
    // 맥이 알린 기능 목록. 모르면 null
    val macCaps: Set<String>? = null,
) {
    enum class Status { IDLE, PAIRING, CONNECTING, CONNECTED, WAITING, REJECTED }
}
