package com.pelnefen.mitten.protocol

object RemoteRoute {

    /** CGNAT v4 range 100.64.0.0/10 (second octet 64..127). */
    fun isCgnat(host: String): Boolean {
        val octets = LocalAddress.parseIPv4(host) ?: return false
        return octets[0] == 100 && octets[1] in 64..127
    }

    /**
     * A MagicDNS name: ends in `.ts.net`, has a label before it, uses only
     * lowercase letters, digits, '-' and '.', and has no empty labels.
     */
    fun isMagicDnsName(host: String): Boolean {
        val h = host.trimEnd('.').lowercase()
        return h.endsWith(".ts.net")
            && h.length > 7
            && h.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '.' }
            && ".." !in h
    }

    /** Hosts accepted for the remote route. */
    fun allowedRemoteHost(host: String): Boolean = isCgnat(host) || isMagicDnsName(host)

    /** Trim wire-supplied hosts, keep only allowed ones, then dedupe and
     *  cap at four, preserving the original order. */
    fun filter(hosts: List<String>): List<String> =
        hosts.map { it.trim().trimEnd('.') }.filter(::allowedRemoteHost).distinct().take(4)

    /** Connection attempts to make, in order. */
    enum class Attempt { LOCAL, REMOTE }

    fun attempts(
        wifi: Boolean,
        remoteEnabled: Boolean,
        vpn: Boolean,
        hasRemoteHosts: Boolean,
    ): List<Attempt> {
        val remote = remoteEnabled && hasRemoteHosts
        return when {
            wifi && remote -> listOf(Attempt.LOCAL, Attempt.REMOTE)
            wifi -> listOf(Attempt.LOCAL)
            remote && vpn -> listOf(Attempt.REMOTE)
            else -> emptyList()
        }
    }

    /** Switch back to the local route when WiFi comes up while on the VPN route. */
    fun switchToLocal(current: Route?, wifiCameUp: Boolean): Boolean =
        wifiCameUp && current == Route.VPN

    /** A connection left via the tunnel iff its local address is a CGNAT address. */
    fun leftViaVpn(localAddress: String?): Boolean =
        localAddress?.let(::isCgnat) == true

    enum class Route(val log: String) { WIFI("wifi"), VPN("") }
}
