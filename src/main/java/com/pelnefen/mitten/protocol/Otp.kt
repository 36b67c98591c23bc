/*
 * Pulls a one-time code out of an SMS body in three passes: strip sender headers, find keyword
 * anchors, then gather digit candidates and keep the one closest to a keyword. Plain 4–8 digit
 * runs are candidates anywhere in the text unless excluded rejects them by their neighbours. A
 * hyphenated XXX-XXX pair is joined into six digits only when it starts within JOIN_WINDOW of a
 * keyword's end. With no keyword present the result is null, even if digits are present.
 */
package com.pelnefen.mitten.protocol

/**
 * 인증번호 추출 — SMS 본문에서 인증 키워드 근처의 4~8자리 숫자(또는 XXX-XXX)를 뽑는다.
 */
object Otp {
    /** XXX-XXX 형식을 후보로 볼 키워드 끝으로부터의 최대 거리. */
    private const val JOIN_WINDOW = 10

    /** 키워드와 숫자 사이 거리 상한. */
    const val MAX_DISTANCE = 60

    // 발신 머리말·광고 표시는 키워드로 오인되지 않도록 추출 전에 지운다.
    private val HEADERS = listOf("[Web발신]", "[국제발신]", "(광고)")

    // (?<![A-Za-z]) / (?![A-Za-z]) 로 라틴 단어 경계를 잡는다.
    private val KEYWORD = Regex(
        listOf(
            "인증\\s*번호", "인증\\s*코드", "확인\\s*코드", "보안\\s*코드",
            "본인\\s*확인", "본인\\s*인증", "(?<![A-Za-z])OTP(?![A-Za-z])",
            "(?<![A-Za-z])verification(?![A-Za-z])", "(?<![A-Za-z])code(?![A-Za-z])",
        ).joinToString("|"),
        RegexOption.IGNORE_CASE,
    )
    /**
     * The lookarounds stop a match inside a longer run of digits or letters, so a 9-digit number
     * or A1234 yields nothing.
     */
    private val DIGITS = Regex("(?<![0-9A-Za-z])[0-9]{4,8}(?![0-9A-Za-z])")
    /**
     * Including the hyphen in the lookarounds keeps this from matching part of a longer chain such
     * as 010-123-4567.
     */
    private val SPLIT = Regex("(?<![0-9A-Za-z-])([0-9]{3})-([0-9]{3})(?![0-9A-Za-z-])")

    // 숫자 사이에 오면 소수·천 단위·시각 등으로 보고 후보에서 빼는 구분자.
    private val SEPARATORS = setOf('.', ',', ':')

    /** 본문에서 OTP 를 찾는다. 없으면 null. */
    fun extract(text: String): String? {
        val t = HEADERS.fold(text) { s, h -> s.replace(h, "") }
        // Each anchor is a half-open range from the keyword's start to one past its end.
        val anchors = KEYWORD.findAll(t).map { it.range.first to it.range.last + 1 }.toList()
        if (anchors.isEmpty()) return null
        val cands = mutableListOf<Candidate>()
        for (m in DIGITS.findAll(t)) {
            val s = m.range.first; val e = m.range.last + 1
            if (excluded(t, s, e)) continue
            cands.add(Candidate(s, e, m.value))
        }
        // XXX-XXX 는 키워드 끝 뒤 [JOIN_WINDOW] 자 안에 있을 때만 이어 붙여 후보로 본다.
        for (sm in SPLIT.findAll(t)) {
            // d counts characters from the keyword's end to the pair's start, so in "인증번호 123-456"
            // d is 1 and the pair becomes candidate 123456; a pair before the keyword has negative
            // d and is skipped.
            if (anchors.any { a -> val d = sm.range.first - a.second; d in 0..JOIN_WINDOW }) {
                cands.add(Candidate(sm.range.first, sm.range.last + 1, sm.groupValues[1] + sm.groupValues[2]))
            }
        }
        // 키워드와 가장 가까운 후보([MAX_DISTANCE] 이내). 거리가 같으면 키워드 뒤의 숫자를 고른다.
        var best: Candidate? = null
        var bestDist = Int.MAX_VALUE
        var bestPost = false
        for (c in cands) {
            for (a in anchors) {
                val post = c.start >= a.second
                // A candidate before the keyword is measured from its end to the keyword's start,
                // and one overlapping the keyword counts as distance 0.
                val dist = if (post) c.start - a.second else if (c.end > a.first) 0 else a.first - c.end
                if (dist > MAX_DISTANCE) continue
                // Strict less-than keeps the earlier candidate on ties unless the new one follows
                // its keyword and the current best precedes one; in "1234 인증번호 5678" both are at
                // distance 1 and 5678 wins.
                if (dist < bestDist || (dist == bestDist && post && !bestPost)) {
                    bestDist = dist; bestPost = post; best = c
                }
            }
        }
        return best?.code
    }

    private class Candidate(val start: Int, val end: Int, val code: String)

    /** 백분율·금액, 그리고 하이픈·구분자로 다른 숫자와 이어진 숫자는 후보에서 뺀다. */
    private fun excluded(s: String, start: Int, end: Int): Boolean {
        val after = s.getOrNull(end)
        val before = s.getOrNull(start - 1)
        if (after == '%' || after == '원') return true // 백분율·금액
        // 하이픈으로 다른 숫자와 이어진 경우
        if (after == '-' && s.getOrNull(end + 1)?.isAsciiDigit() == true) return true
        if (before == '-' && s.getOrNull(start - 2)?.isAsciiDigit() == true) return true
        /**
         * A '.', ',' or ':' next to another digit rejects the run, so in "12,3456" the 3456 is
         * dropped because '2' sits two places before it.
         */
        if (after != null && after in SEPARATORS && s.getOrNull(end + 1)?.isAsciiDigit() == true) return true
        if (before != null && before in SEPARATORS && s.getOrNull(start - 2)?.isAsciiDigit() == true) return true
        return false
    }

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'
}
