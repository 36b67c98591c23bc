/*
 * Cleans peer device names: hidden code points are dropped, then the result is trimmed and capped
 * at MAX code points.
 */
package com.pelnefen.mitten.protocol

/** 기기 이름 정제. */
object PeerName {
const val MAX = 40

/**
     * 컨트롤 문자, 줄/문단 구분자, 포맷 문자(BiDi 오버라이드/격리, ZWSP, LRM/RLM 등)를 스트립한 뒤 trim 하고
     * [MAX] 코드포인트로 잘라낸다.
     */
fun clean(raw: String): String {
val stripped = StringBuilder()
raw.codePoints()
.filter { !hidden(it) }
.forEach { stripped.appendCodePoint(it) }
return stripped.toString().trim().let {
// Cuts by code point so a surrogate pair is never split; the cut may expose trailing spaces, hence
// trimEnd.
if (it.codePointCount(0, it.length) <= MAX) it
else it.substring(0, it.offsetByCodePoints(0, MAX)).trimEnd()
}
}

/** 보이지 않거나 방향을 뒤집는 문자인지. ZWJ(U+200D)는 이모지 합성에 필요 → 예외로 통과. */
internal fun hidden(cp: Int): Boolean = when (Character.getType(cp)) {
Character.FORMAT.toInt() -> cp != 0x200D
Character.LINE_SEPARATOR.toInt(),
Character.PARAGRAPH_SEPARATOR.toInt(),
Character.CONTROL.toInt(),
-> true
else -> false
}
}
