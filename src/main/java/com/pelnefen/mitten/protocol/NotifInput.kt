/*
 * Holds one notification's fields as an immutable value. Only key, pkg and postTime must be given;
 * every other field has a default, so callers set just what they know.
 */
package com.pelnefen.mitten.protocol

/**
 * Nullable fields use null for a missing value. Flags default to false, except clearable, which
 * defaults to true. As a data class it compares by value and can be copied with single fields
 * changed.
 */
data class NotifInput(
    val key: String,
    val pkg: String,
    val postTime: Long,
    val groupSummary: Boolean = false,
    val ongoing: Boolean = false,
    val foregroundService: Boolean = false,
    val clearable: Boolean = true,
    val importance: Int? = null,
    val title: String? = null,
    val text: String? = null,
    val bigText: String? = null,
    val conversationTitle: String? = null,
    val group: Boolean = false,
    val shortcutTitle: String? = null,
    val hiddenTitle: String? = null,
    val messages: List<NotifMessage> = emptyList(),
    val remoteInputHistory: Boolean = false,
    val remoteInputTexts: List<String> = emptyList(),
    val sensitive: Boolean? = null,
    val actions: List<NotifAction> = emptyList(),
    val category: String? = null,
    val callType: Int? = null,
    val fullScreen: Boolean = false,
    val telecomRinging: Boolean? = null,
    val chronometer: Boolean = false,
    val whenTime: Long = 0,
    val picture: Boolean = false,
    val personUri: String? = null,
    val largeIcon: String? = null,
)
