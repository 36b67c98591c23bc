package com.pelnefen.mitten.protocol

/** Notification.Action 메타. */
data class NotifAction(val semantic: Int, val freeForm: Boolean, val title: String? = null)
