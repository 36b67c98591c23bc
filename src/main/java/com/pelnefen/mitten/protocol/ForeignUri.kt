/*
 * Decides whether a URI handed over by another app may be opened: only content URIs of other
 * apps' providers pass. file:// and any other scheme are refused, and so is a URI that names one
 * of this app's own authorities, which would let another app read this app's files through it.
 */
package com.pelnefen.mitten.protocol

/** 다른 앱이 건넨 URI 를 열어도 되는지. */
object ForeignUri {
    /**
     * content:// 이고 권한(authority)이 우리 앱 것([ownPackage] 또는 `ownPackage.` 로 시작)이
     * 아니면 true.
     */
    fun allowed(scheme: String?, authority: String?, ownPackage: String): Boolean {
        if (!scheme.equals("content", ignoreCase = true)) return false
        // A content authority may carry a user id as "10@authority"; the provider is the part
        // after it.
        val host = authority?.substringAfterLast('@')?.takeIf { it.isNotEmpty() } ?: return false
        return !host.equals(ownPackage, ignoreCase = true) &&
            !host.startsWith("$ownPackage.", ignoreCase = true)
    }
}
