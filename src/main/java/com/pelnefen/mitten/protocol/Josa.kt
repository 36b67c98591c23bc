/*
 * Picks 과 or 와 by whether a word's last sound closes on a consonant, judging Hangul syllables,
 * digits and Latin letters.
 */
package com.pelnefen.mitten.protocol

/**
 * Korean josa selection by the sound the word ends on.
 */
object Josa {

    /** 과 after a final consonant, 와 after a vowel. */
    fun waGwa(word: String): String = if (hasFinalConsonant(word)) "과" else "와"

    /**
     * Whether [word], ignoring trailing characters that are neither letters
     * nor digits, ends on a Korean syllable with a final consonant, or sounds
     * like one.
     *
     * Digits are judged by how they are read: 0/1/3/6/7/8 (영, 일, 삼, 육,
     * 칠, 팔) end on a consonant, 2/4/5/9 (이, 사, 오, 구) on a vowel.
     */
    fun hasFinalConsonant(word: String): Boolean {
        // An empty word, or one of only symbols, gives false, so waGwa returns 와.
        val last = word.trimEnd { !it.isLetterOrDigit() }.lastOrNull() ?: return false
        return when {
            // Hangul syllables from 가 come in blocks of 28 with the no-final form first: 각 is
            // 0xAC01, remainder 1, so true, while 가 gives 0.
            last in '가'..'힣' -> (last.code - 0xAC00) % 28 != 0
            last.isDigit() -> last in "013678"
            // A trailing Latin run of up to four capitals is read letter by
            // letter, where only L, M, N and R end on a consonant; otherwise
            // the last letter is judged as part of a word.
            last in 'A'..'Z' || last in 'a'..'z' -> {
                // For example, LG is a capital run of 2 ending in G, outside LMNR, so 와; Bob ends
                // on b, so 과.
                val tail = word.trimEnd { !it.isLetterOrDigit() }
                    .takeLastWhile { it in 'A'..'Z' || it in 'a'..'z' }
                if (tail.length <= 4 && tail.all { it in 'A'..'Z' }) last in "LMNR"
                else last.lowercaseChar() in "bcklmnpt"
            }
            else -> false
        }
    }
}
