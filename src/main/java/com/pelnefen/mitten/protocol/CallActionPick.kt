/*
 * Pairs a free-form how string with an optional index, which is null unless one is given.
 */
package com.pelnefen.mitten.protocol

data class CallActionPick(
    val how: String,
    val index: Int? = null,
) {
    /**
     * These keys are compile-time string constants, and nothing here checks how against them.
     */
    companion object {
        const val TELECOM: String = "telecom"
        const val TITLE: String = "title"
        const val SEMANTIC: String = "semantic"

        const val ANSWER_INTENT: String = "answer_intent"
        const val DECLINE_INTENT: String = "decline_intent"
        const val HANGUP_INTENT: String = "hangup_intent"
    }
}
