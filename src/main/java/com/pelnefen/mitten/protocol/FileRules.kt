/*
 * Holds the pure rules of file transfer: names are cleaned before they reach storage and masked
 * before they reach the log, transfer ids and accept tokens are random hex, an offer is screened
 * into a FileCode reason, and a stored partial size becomes the offset where writing resumes.
 */
package com.pelnefen.mitten.protocol

import java.security.SecureRandom

/** 파일 전송 규칙. */
object FileRules {

    /** 파일 크기 상한(2^31 바이트). */
    const val MAX_BYTES = 2_147_483_648L

    /** 전송 id 최대 길이. */
    const val ID_MAX = 64

    /** 저장 이름 최대 길이(UTF-8 바이트) — 파일 시스템의 255 바이트 안쪽. */
    const val NAME_MAX_BYTES = 200

    private val ID = Regex("[A-Za-z0-9_-]{1,$ID_MAX}")
    private val SHA256 = Regex("[0-9a-f]{64}")
    private val random = SecureRandom()

    /** 로그용 이름: 이름은 해시로 가리고 확장자만 남긴다. */
    fun logName(name: String): String {
        val ext = name.substringAfterLast('.', "").takeIf { it.length in 1..8 && it.all(Char::isLetterOrDigit) }
        return NotifHash.k(name) + (ext?.let { ".$it" } ?: "")
    }

    /**
     * 저장용 이름. 경로 구분자·제어·보이지 않는 문자와 파일 시스템이 못 쓰는 문자는 `_` 로,
     * 앞의 점과 앞뒤 공백은 떼고, 비면 "파일". 길면 확장자를 남기고 앞부분을 자른다.
     */
    fun sanitize(name: String): String {
        val sb = StringBuilder()
        name.codePoints().forEach { cp ->
            if (PeerName.hidden(cp) || cp < 0x80 && cp.toChar() in "/\\:*?\"<>|") sb.append('_')
            else sb.appendCodePoint(cp)
        }
        val clean = sb.toString().trim().trimStart('.').trim().ifEmpty { "파일" }
        if (clean.encodeToByteArray().size <= NAME_MAX_BYTES) return clean
        val dot = clean.lastIndexOf('.')
        val ext = if (dot > 0 && clean.length - dot <= 16) clean.substring(dot) else ""
        var base = clean.substring(0, clean.length - ext.length)
        // Every code point takes at least one byte, so more than NAME_MAX_BYTES of them never fit.
        if (base.codePointCount(0, base.length) > NAME_MAX_BYTES) base = base.substring(0, base.offsetByCodePoints(0, NAME_MAX_BYTES))
        // Cut by code point so a surrogate pair is never split.
        while ((base + ext).encodeToByteArray().size > NAME_MAX_BYTES) {
            base = base.substring(0, base.offsetByCodePoints(base.length, -1))
        }
        return base.trimEnd() + ext
    }

    /** 새 전송 id: 16바이트 난수의 hex(32자). */
    fun newTransferId(): String = hex(16)

    /** 맥이 보낸 id 를 저장 키와 파일 이름에 써도 되는지: 1–64자의 영숫자, `-`, `_`. */
    fun isValidId(id: String): Boolean = ID.matches(id)

    /** 수락 토큰: 16바이트 난수의 hex. 데이터 연결의 첫 프레임이 이것을 가져온다. */
    fun newToken(): String = hex(16)

    /**
     * 이어받을 위치. 저장된 게 없으면 0, 저장된 크기가 0..[size] 밖이면 처음부터(0).
     */
    fun resumeOffset(stored: Long?, size: Long): Long =
        if (stored == null || stored < 0 || stored > size) 0 else stored

    /**
     * offer 판정 — null 이면 받고, 아니면 [FileCode] 사유로 거절한다. [free]는 쓸 수 있는
     * 바이트(모르면 null, 그때는 자리를 묻지 않는다).
     */
    fun check(offer: FileOffer, free: Long?): String? = when {
        !isValidId(offer.transferId) || offer.size < 0 || !SHA256.matches(offer.sha256) -> FileCode.BAD_OFFER
        offer.size > MAX_BYTES -> FileCode.TOO_LARGE
        free != null && offer.size > free -> FileCode.NO_SPACE
        else -> null
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
