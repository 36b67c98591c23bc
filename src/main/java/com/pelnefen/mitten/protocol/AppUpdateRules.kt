/*
 * Stateless helpers for the app-update check. parse decodes the release JSON and rejects links
 * that are not HTTPS. compareVersions orders dotted version strings, and isNewer decides from
 * build number and minSdk whether to install. due limits how often a check runs, using timestamps
 * the caller keeps.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.json.Json

object AppUpdateRules {

    private val json = Json { ignoreUnknownKeys = true }

    // 每 24h 最多检查一次；失败后 1h 后允许重试。
    const val CHECK_INTERVAL_MS = 86_400_000L
    const val RETRY_INTERVAL_MS = 3_600_000L

    // 解析 Android 最新版本元数据；sha256 非 64 位 hex 视为缺失。
    fun parse(text: String, allowHttp: Boolean = false): AndroidRelease? {
        val rel = runCatching { json.decodeFromString<AndroidRelease>(text) }.getOrNull() ?: return null
        val urlOk = rel.url.startsWith("https://") || (allowHttp && rel.url.startsWith("http://"))
        if (!urlOk) return null
        val sha = rel.sha256?.takeIf { it.matches(SHA256_HEX) }
        // An invalid hash keeps the release but clears sha256, so callers must handle a release
        // with no checksum.
        return rel.copy(sha256 = sha)
    }

    // 逐段比较版本号；任一版本没有可解析的数字段时返回 null。
    fun compareVersions(a: String, b: String): Int? {
        val pa = versionParts(a) ?: return null
        val pb = versionParts(b) ?: return null
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Missing segments count as 0, so 1.2 and 1.2.0 compare equal.
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    // 取每段开头的数字；遇到非数字段或段内出现非数字字符即停止。
    private fun versionParts(v: String): List<Int>? {
        val parts = ArrayList<Int>()
        for (seg in v.trim().split(".")) {
            val num = seg.takeWhile { it.isDigit() }
            val n = num.toIntOrNull() ?: break
            parts.add(n)
            // Example: 1.2rc3.4 gives [1, 2], while v1.2 gives an empty list and so null.
            if (num.length != seg.length) break
        }
        return parts.takeIf { it.isNotEmpty() }
    }

    // 是否需要安装该版本：远端 build 更高，且满足最低 SDK。
    fun isNewer(release: AndroidRelease, currentBuild: Int, sdk: Int): Boolean =
        release.build > currentBuild && (release.minSdk ?: 0) <= sdk

    // 没有响应或响应码不是 200 时回退直连。
    fun retryDirect(httpCode: Int?): Boolean = httpCode != 200

    // 是否到了检查时间：距上次检查满 24h 且距上次失败满 1h；时钟回拨时立即检查。
    fun due(lastCheckMs: Long, nowMs: Long, lastFailMs: Long = 0L): Boolean {
        if (nowMs < lastCheckMs || nowMs < lastFailMs) return true
        // Example: with lastCheckMs 0, nowMs 86_400_000 and lastFailMs 86_000_000, only 400_000 ms
        // have passed since the failure, so the result is false.
        return nowMs - lastCheckMs >= CHECK_INTERVAL_MS && nowMs - lastFailMs >= RETRY_INTERVAL_MS
    }

    private val SHA256_HEX = Regex("[0-9a-fA-F]{64}")
}
