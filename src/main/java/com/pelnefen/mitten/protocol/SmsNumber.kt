/*
 * Reduces a typed phone number to digits with an optional leading plus, or null when it cannot be
 * one.
 */
package com.pelnefen.mitten.protocol

/**
 * Canonicalizes a phone number.
 *
 * Strips formatting (spaces, non-breaking spaces, dashes, parens, dots) but
 * keeps a leading `+` and the digits. Returns null unless 3 to 20 digits
 * remain and nothing else follows the optional `+`.
 */
object SmsNumber {
    fun normalize(raw: String): String? {
        val cleaned = raw.trim()
            .filterNot { it == ' ' || it == '-' || it == '(' || it == ')' || it == '.' || it == '\u00A0' }
        val rest = cleaned.removePrefix("+")
        // For example, "+1 (555) 010" cleans to "+1555010", leaving seven digits in rest, so it
        // passes; "++123" fails because the second plus is not a digit.
        if (rest.length !in 3..20 || rest.any { it !in '0'..'9' }) return null
        return if (cleaned.startsWith("+")) "+$rest" else rest
    }
}
