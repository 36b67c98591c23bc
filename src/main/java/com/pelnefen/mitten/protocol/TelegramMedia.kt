/*
 * Rewrites a notification body from a Telegram app into a fixed Korean notice when the body is
 * only a media placeholder. `note` reduces the text to a lookup key and looks it up in `NOTES`;
 * anything unmatched passes through unchanged.
 */
package com.pelnefen.mitten.protocol

/**
 * 텔레그램 미디어 공지 치환 (순수 Kotlin — android.* import 금지).
 *
 * 텔레그램 패키지의 본문이 "사진"·"video"·"스티커" 같은 미디어 공지이면 미디어 **내용**이 아니라
 * "미디어를 보냈다"는 사실만 안내문으로 전달한다.
 */
object TelegramMedia {
    /** 이 패키지들의 공지만 치환한다 (다른 앱 공지는 그대로 둔다). */
    private val PKGS =
        setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram")

    // 키는 본문에서 글자·숫자만 남기고 소문자로 바꾼 값이다.
    private val NOTES =
        mapOf(
            "사진" to "사진을 보냈습니다",
            "photo" to "사진을 보냈습니다",
            "동영상" to "동영상을 보냈습니다",
            "video" to "동영상을 보냈습니다",
            "스티커" to "이모티콘을 보냈습니다",
            "sticker" to "이모티콘을 보냈습니다",
            "gif" to "동영상을 보냈습니다",
            "음성메시지" to "음성메시지를 보냈습니다",
            "voicemessage" to "음성메시지를 보냈습니다",
            "동영상메시지" to "동영상을 보냈습니다",
            "videomessage" to "동영상을 보냈습니다",
        )

    /**
     * 텔레그램 미디어 푸시의 전송 본문(공지)을 내부 안내문으로 치환한다. 대상
     * 패키지이고 본문이 알려진 미디어 공지일 때만 바꾸고, 그 외(사용자 텍스트 메시지 포함)는
     * 원문을 그대로 둔다.
     */
    fun note(pkg: String, text: String): String {
        if (pkg !in PKGS) return text
        // The key drops every non-letter, non-digit character and then lowercases, so "🎥 Video"
        // becomes "video" and "Voice message!" becomes "voicemessage". Empty text gives an empty
        // key, which never matches.
        val key = buildString { for (c in text) if (c.isLetterOrDigit()) append(c) }.lowercase()
        return NOTES[key] ?: text
    }
}
