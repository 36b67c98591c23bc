/*
 * Parses strict dotted IPv4 text into four octets and packs them into one Int for the
 * private-range and subnet checks. Both checks call parseIPv4 first, so any string it rejects is
 * neither local nor in a subnet.
 */
package com.pelnefen.mitten.protocol

/**
 * 判断主机名是否为内网 IPv4，以及是否落在给定前缀的网段内（前缀长度必须落在 `[16,31)` 内）。
 * 只认 IPv4 点分十进制；IPv6 一律不认可。
 */
object LocalAddress {

    /** 允许的前缀长度区间 `[MIN_IN_SUBNET_PREFIX, MAX_IN_SUBNET_PREFIX)`。 */
    private const val MIN_IN_SUBNET_PREFIX = 16
    private const val MAX_IN_SUBNET_PREFIX = 31

    /** 严格解析点分十进制 IPv4：四段、每段 1-3 位纯数字、无前导 0、不超过 255；否则给 null。 */
    fun parseIPv4(host: String): IntArray? {
        // A trailing dot yields an empty part: "1.2.3." splits into four parts with an empty last
        // one, which the check below rejects.
        val parts = host.split(".")
        if (parts.size != 4) return null
        val r = IntArray(4)
        for (i in 0 until 4) {
            val p = parts[i]
            if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return null
            if (p.length > 1 && p[0] == '0') return null
            val v = p.toIntOrNull() ?: return null
            if (v > 255) return null
            r[i] = v
        }
        return r
    }

    /**
     * A first octet of 128 or more makes the Int negative, but only bit patterns are compared.
     */
    private fun toInt(b: IntArray) = (b[0] shl 24) or (b[1] shl 16) or (b[2] shl 8) or b[3]

    /** host 是否为私有段或 link-local 的 IPv4。 */
    fun isLocalIPv4(host: String): Boolean {
        val b = parseIPv4(host) ?: return false
        return when (b[0]) {
            10 -> true                      // 10.0.0.0/8
            172 -> b[1] in 16..31           // 172.16.0.0/12
            192 -> b[1] == 168              // 192.168.0.0/16
            169 -> b[1] == 254              // 169.254.0.0/16
            else -> false
        }
    }

    /** host 是否在 network/prefix 网段内，且不是该网段的网络地址或广播地址。 */
    fun inSubnet(host: String, network: String, prefix: Int): Boolean {
        if (prefix !in MIN_IN_SUBNET_PREFIX until MAX_IN_SUBNET_PREFIX) return false
        // host/网络段任一解析失败即判否。
        val h = parseIPv4(host)?.let { toInt(it) } ?: return false
        val b = parseIPv4(network)?.let { toInt(it) } ?: return false
        val m = (-1L shl (32 - prefix)).toInt()
        val hostBits = h and m.inv()                        // 主机位
        return (h and m) == (b and m) && hostBits != 0 && hostBits != m.inv()
    }
}
