/*
 * Sets the policy for sending clipboard images. `check` screens an incoming `FileOffer`, `ext` and
 * `fileName` name the stored file, and `sameCopyKey` builds a repeat-detection key.
 */
package com.pelnefen.mitten.protocol

/**
 * 클립보드 이미지 전송 정책.
 */
object ClipImageRules {

    /** 전송 상한 — 이미지 파일 크기가 이 값을 넘으면 too_large다. */
    const val MAX_BYTES = 20L * 1024 * 1024

    /** 재인코딩 없이 그대로 보내는 mime. */
    val PASSTHROUGH = setOf(
        "image/png", "image/jpeg", "image/gif", "image/webp", "image/heic", "image/heif",
    )

    /**
     * FileOffer 정책 판정 — null이면 받아들이고, 문자열이면 그 사유로 거절한다.
     */
    fun check(offer: FileOffer): String? = when {
        // A non-image mime or a size of zero or less is `bad_offer`, and this is checked before
        // the size limit.
        !offer.mime.lowercase().startsWith("image/") || offer.size <= 0 -> "bad_offer"
        // `MAX_BYTES` is 20,971,520, and an offer of exactly that size is accepted.
        offer.size > MAX_BYTES -> "too_large"
        else -> null
    }

    /** 받는 쪽 저장 확장자. */
    fun ext(mime: String): String = when (mime.lowercase()) {
        "image/png" -> "png"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/heic" -> "heic"
        "image/heif" -> "heif"
        else -> "png" // 알 수 없는 mime은 png로 본다
    }

    /** 저장 파일명 — clipboard.<ext>. */
    fun fileName(mime: String): String = "clipboard.${ext(mime)}"

    /**
     * 이미지용 같은복사 키. NUL 접두로 글자 복사의 키와 겹치지 않게 한다.
     */
    fun sameCopyKey(uri: String): String = "\u0000image:$uri"
}
