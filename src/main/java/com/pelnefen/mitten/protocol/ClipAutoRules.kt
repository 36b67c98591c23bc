/*
 * Holds pure decision rules for automatic copy detection, with no Android dependencies. They
 * recognise copy toasts and copy labels, filter out repeats and the app's own clipboard writes,
 * and check a detected clip before sending. They also track consent versions and route the switch,
 * settings and migration flows through small enums. The callers keep all state, such as the last
 * `Sent`, timestamps and the stored consent version, and pass it in. Each function only returns a
 * verdict.
 */
package com.pelnefen.mitten.protocol

/**
 * 자동 복사 감지의 판단을 모은다.
 *
 * Android 프레임워크 의존 없는 순수 로직이다.
 */
object ClipAutoRules {

    /** 현재 동의 버전. */
    const val CONSENT_VERSION = 1

    /** [disableOn]이 켜짐으로 보는 키 값. */
    const val KEY_ON = "on"

    /** 삼성 기기에서 강조할 설정 키(설치된 서비스 목록). */
    const val SAMSUNG_INSTALLED_KEY = "accessibility_installed_services"

    /** 우리 앱이 쓴 클립보드 변화로 보는 창(ms). */
    const val OWN_WRITE_MS = 1_500L

    /** 감지 순간 이보다 오래된 클립은 버린다(ms). */
    const val MAX_CLIP_AGE_MS = 5_000L

    /** stamp가 없을 때 같은 글자를 같은 복사로 보는 창(ms). */
    const val SAME_TEXT_MS = 3_000L

    const val SAME_COPY_MS = 1_500L

    /**
     * 복사 완료 토스트 문구인지 판정한다. 부정 표현("복사 못 함", "couldn't" 등)은 거른다.
     */
    fun isCopiedToast(raw: CharSequence?): Boolean {
        val text = raw?.toString()?.trim()?.lowercase() ?: return false
        // Anything longer than 30 characters is treated as ordinary text rather than a toast.
        if (text.isEmpty() || text.length > 30) return false
        // For example, "복사되었습니다" passes, while "복사하지 못했습니다" is rejected by the "못" check.
        if (text.contains("복사") && !text.contains("못")) return true
        // For example, "text copied" is accepted, but "not copied" and "couldn't be copied" match
        // `NEGATIVE` and are rejected.
        return text.contains("copied") && !NEGATIVE.containsMatchIn(text)
    }

    /** 복사 메뉴로 보는 라벨. */
    private val COPY_EXACT = setOf(
        "복사", "복사하기", "텍스트 복사", "링크 복사", "링크 주소 복사",
        "주소 복사", "url 복사", "메시지 복사", "전체 복사",
        "copy", "copy text", "copy link", "copy link address", "copy url",
    )

    /**
     * The word boundaries keep words such as "nothing" from counting as "not".
     */
    private val NEGATIVE = Regex("\\b(not|couldn't|can't|cannot)\\b")

    /** 복사 단추/메뉴 라벨인지 판정한다. */
    fun isCopyLabel(raw: CharSequence?): Boolean {
        val text = raw?.toString()?.trim()?.lowercase() ?: return false
        if (text.isEmpty() || text.length > 20) return false
        if (text in COPY_EXACT) return true
        return text.endsWith(" 복사") || text.startsWith("copy ")
    }

    class Sent(val text: String, val stamp: Long?, val at: Long)

    /**
     * 같은 복사인지 판정한다. 양쪽에 stamp가 있으면 stamp로, 아니면 같은 글자가
     * [SAME_TEXT_MS] 안에 다시 왔는지로 본다.
     */
    fun isSameCopy(text: String, stamp: Long?, now: Long, last: Sent?): Boolean {
        last ?: return false
        if (text != last.text) return false
        /**
         * With a missing stamp, `last.at` 10,000 and `now` 12,999, the copy counts as the same. At
         * 13,000 the strict `<` makes it a new copy.
         */
        if (stamp == null || last.stamp == null) return now - last.at < SAME_TEXT_MS
        return stamp == last.stamp
    }

    enum class Skip { NO_TEXT, SENSITIVE, FROM_MAC, STALE, TOO_LARGE, SAME_COPY }

    /**
     * 전송 전 판정 — 사유가 있으면 전송하지 않는다.
     * [image]면 글자 크기 상한을 묻지 않는다.
     */
    fun check(
        text: String?,
        sensitive: Boolean,
        fromMac: Boolean,
        ageMs: Long?,
        stamp: Long?,
        now: Long,
        last: Sent?,
        image: Boolean = false,
    ): Skip? = when {
        // The branches are checked in order, so only the first matching reason is reported; for
        // example, empty sensitive text yields `NO_TEXT`.
        text.isNullOrEmpty() -> Skip.NO_TEXT
        sensitive -> Skip.SENSITIVE
        fromMac -> Skip.FROM_MAC
        // A null age means it is unknown and is never treated as stale. An age of 5,001 ms is
        // `STALE`, while 5,000 ms passes.
        ageMs != null && ageMs > MAX_CLIP_AGE_MS -> Skip.STALE
        // Image clips skip the text size rule; only text goes through `ClipRules.check`.
        !image && ClipRules.check(text) == ClipRules.Skip.TOO_LARGE -> Skip.TOO_LARGE
        isSameCopy(text, stamp, now, last) -> Skip.SAME_COPY
        else -> null
    }

    /**
     * For example, a stored version of 0 against the current 1 needs consent, while a stored
     * version of 1 or higher does not.
     */
    fun needsConsent(storedVersion: Int, current: Int = CONSENT_VERSION): Boolean = storedVersion < current

    /** 켜기를 원하고 동의가 있어야 동작한다. */
    fun active(wanted: Boolean, consentVersion: Int, current: Int = CONSENT_VERSION): Boolean =
        wanted && !needsConsent(consentVersion, current)

    /** 키가 켜짐(또는 없음)인데 켜기를 원하지 않으면 끈다. */
    fun disableOn(key: String?, wanted: Boolean): Boolean =
        (key == KEY_ON || key == null) && !wanted

    /** 설정에 갔다 돌아온 뒤의 처리. */
    enum class Return { NONE, CLOSE, STILL_OFF }

    /** 삼성 기기에서는 설치된 서비스 목록 키를, 그 외에는 컴포넌트를 강조한다. */
    fun highlightKey(samsung: Boolean, component: String): String =
        if (samsung) SAMSUNG_INSTALLED_KEY else component

    /** 설정 화면 안내문. 이름에 받침이 있으면 "을", 없으면 "를". */
    fun settingsHint(samsung: Boolean, label: String): String {
        val object_ = "「$label」" + if (Josa.hasFinalConsonant(label)) "을" else "를"
        return if (samsung) "설치된 앱 → $object_ 켜 주세요" else "$object_ 찾아 켜 주세요"
    }

    fun afterReturn(visitedSettings: Boolean, serviceOn: Boolean): Return = when {
        !visitedSettings -> Return.NONE
        serviceOn -> Return.CLOSE
        else -> Return.STILL_OFF
    }

    /**
     * 동의 버전 0에서 켜기를 원했던 설치의 정리: 서비스가 켜져 있으면 동의를 기록하고,
     * 아니면 켜기 의도를 지운다.
     */
    enum class Migrate { NONE, RECORD_CONSENT, CLEAR_WANTED }

    fun migrateConsent(storedVersion: Int, wanted: Boolean, serviceOn: Boolean): Migrate = when {
        // Only installs still at consent version 0 are migrated; any other stored version is left
        // alone.
        storedVersion != 0 -> Migrate.NONE
        wanted -> if (serviceOn) Migrate.RECORD_CONSENT else Migrate.CLEAR_WANTED
        else -> Migrate.NONE
    }

    /**
     * 스위치를 켤 때 어디로 보낼지. 동의가 없거나 서비스가 꺼져 있으면 안내 카드로,
     * 아니면 연결 여부에 따라 바로 켜거나 다시 시작해 켠다.
     */
    fun switchOn(consentVersion: Int, serviceOn: Boolean, connected: Boolean): SwitchOn {
        // The consent check uses the default `CONSENT_VERSION` as the current version.
        if (needsConsent(consentVersion) || !serviceOn) return SwitchOn.CARD
        return if (connected) SwitchOn.ENABLE else SwitchOn.ENABLE_RESTART
    }

    enum class SwitchOn { CARD, ENABLE, ENABLE_RESTART }

    /** 우리 앱이 방금 쓴 클립보드 변화인지([OWN_WRITE_MS] 창). */
    fun isOwnWrite(now: Long, lastWriteAt: Long): Boolean =
        lastWriteAt > 0L && now - lastWriteAt < OWN_WRITE_MS

    /** 직전 신호와 [OWN_WRITE_MS] 안에 온 반복 신호인지. */
    fun isRepeatSignal(now: Long, lastSignal: Long): Boolean =
        lastSignal > 0L && now - lastSignal < OWN_WRITE_MS

}
