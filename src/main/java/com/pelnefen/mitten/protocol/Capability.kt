/*
 * Fixed set of string names for features, grouped by dot-separated area such as notif, sms, call
 * and clip, with BASE bundling three of them into one list.
 */
package com.pelnefen.mitten.protocol

// 능력 이름 목록.
object Capability {
    /**
     * Dot-separated names extend a base name, as notif.reply does under notif, but each is still a
     * separate string.
     */
    const val NOTIF = "notif"
    const val NOTIF_ACTION = "notif.action"
    const val NOTIF_IMAGE = "notif.image"
    const val NOTIF_REPLY = "notif.reply"
    const val NOTIF_BACKLOG = "notif.backlog"
    const val NOTIF_REPLY_CACHED = "notif.reply.cached"
    const val NOTIF_OUTBOX = "notif.outbox"
    const val NOTIF_AVATAR = "notif.avatar"
    const val NOTIF_IMAGE_FULL = "notif.image.full"
    const val SMS_SEARCH = "sms.search"
    const val SMS_SEND = "sms.send"
    const val SMS_READ = "sms.read"
    const val PHONE_STATE = "phone.state"
    const val PHONE_RING = "phone.ring"
    const val CALL_DIAL = "call.dial"
    const val CALL_ACTIVE = "call.active"
    const val CALL_DTMF = "call.dtmf"
    const val CLIP = "clip"
    const val CLIP_IMAGE = "clip.image"
    const val MEDIA = "media"
    const val APP_ICON = "app.icon"
    const val CALL_UPDATE = "call.update"
    const val CALL_LOG = "call.log"
    const val OTP = "otp"

    // notif, notif.reply, otp 세 능력 묶음.
    val BASE = listOf(NOTIF, NOTIF_REPLY, OTP)
}
