/*
 * Builds the query string for the usage-statistics ping and decides whether and when to send it.
 * `append` gathers the `Values` fields, runs the optional beta name through `cleanName`, and
 * URL-encodes every value. `pingEnabled` gates the feature as a whole, and `pingDue` decides
 * timing.
 */
package com.pelnefen.mitten.protocol

import java.net.URLEncoder
import java.text.Normalizer

/**
 * 사용통계 핑 쿼리 인코딩·조건 판정.
 *
 * 통계 피드 URL 이 비어 있거나 업데이트 피드 URL 이 설정돼 있으면 핑을 끈다.
 * 페어링 상태는 pr=1/0 으로 실어 보낸다.
 */
object UsageQuery {
    data class Values(
        val installId: String,
        val platform: String,
        val version: String,
        val build: Int,
        val os: String,
        val paired: Boolean,
        /** 베타 참여자의 표시 이름 (없으면 익명) — 전송 전 `cleanName` 을 거친다. */
        val betaName: String? = null,
    )

    /** 이름 길이 상한 (codepoint). */
    const val NAME_MAX = 40

    // 공백 구분자 = Java `\s` ∪ `\p{Z}`(모든 스페이스 구분자) ∪ NEL(U+0085).
    private val WHITESPACE = Regex("[\\s\\p{Z}\\u0085]+")

    // 거절할 문자 카테고리 (Java `Character.getType` 정수):
    // CONTROL(15)/FORMAT(16)/SURROGATE(19)/PRIVATE_USE(18)/UNASSIGNED(0).
    private val OTHER = setOf(15, 16, 19, 18, 0)

    /**
     * 피드 URL(기존 쿼리 여부가 어떻든 안전) 뒤에 익명 핑 쿼리를 붙인다.
     */
    fun append(feedUrl: String, v: Values): String {
        // List order fixes the parameter order in the URL, which is i, p, v, b, os, pr and then n
        // when present.
        val parts = mutableListOf(
            "i" to v.installId.lowercase(),
            "p" to v.platform,
            "v" to v.version,
            "b" to v.build.toString(),
            "os" to v.os,
            "pr" to if (v.paired) "1" else "0",
        )
        // 이름은 정리 결과가 있을 때만 싣고, 없으면 `n` 자체를 생략한다.
        cleanName(v.betaName)?.let { parts.add("n" to it) }
        // `URLEncoder` encodes a space as "+", so the cleaned name "a b" is sent as n=a+b.
        val query = parts.joinToString("&") { (k, value) ->
            "$k=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
        // For "feed?x=1" the separator is "&", giving "feed?x=1&i=…". For "feed" it is "?".
        val sep = if (feedUrl.contains('?')) "&" else "?"
        return "$feedUrl$sep$query"
    }

    /**
     * 전송 전 표시 이름 정리 — NFC 정규화 + 공백 축약·trim, 그 뒤 비어있거나 40(codepoint)
     * 초과면 null(= 익명). 카테고리 `OTHER`(CONTROL/FORMAT/UNASSIGNED/PRIVATE_USE/SURROGATE)의
     * 문자가 있으면 역시 null — 보이지 않는 문자나 방향 제어 문자를 이용한 스푸핑을 막는다.
     */
    fun cleanName(raw: String?): String? {
        if (raw == null) return null
        val s = Normalizer.normalize(raw, Normalizer.Form.NFC)
        // Tab, newline and NEL are control characters. Collapsing them to spaces here, before the
        // category check, turns them into spaces instead of causing a rejection. "  a\t\tb "
        // becomes "a b".
        val trimmed = s.replace(WHITESPACE, " ").trim()
        if (trimmed.isEmpty()) return null
        // The limit counts code points, not UTF-16 units, so an emoji outside the BMP counts as 1
        // even though it takes 2 chars. NFC also merges a decomposed Hangul syllable into one code
        // point.
        val cps = trimmed.codePointCount(0, trimmed.length)
        if (cps > NAME_MAX) return null
        if (trimmed.codePoints().anyMatch { Character.getType(it) in OTHER }) return null
        return trimmed
    }

    /**
     * 통계 피드 URL 이 있고 업데이트 피드 URL 이 비어 있을 때만 핑한다.
     */
    fun pingEnabled(statsUrl: String, updateUrl: String): Boolean =
        statsUrl.isNotEmpty() && updateUrl.isEmpty()

    /**
     * 핑 시점 판정 — 페어링 성공 직후 · 프로세스당 최초 1회 · 그 외에는 `AppUpdateRules.due` 간격.
     * [firstThisProcess] 는 호출부가 이 프로세스에서 아직 핑을 안 한 경우.
     */
    fun pingDue(
        firstThisProcess: Boolean,
        sentAt: Long,
        now: Long,
        failedAt: Long,
        justPaired: Boolean = false,
    ): Boolean = justPaired || firstThisProcess || AppUpdateRules.due(sentAt, now, failedAt)
}
