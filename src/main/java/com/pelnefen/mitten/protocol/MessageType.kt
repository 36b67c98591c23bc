/*
 * Groups the message-kind string constants by area: pairing and lifecycle, sharing, notifications,
 * media, phone state, calls and SMS. Every value is distinct. As const val, each literal is copied
 * into the code that uses it, so a changed value reaches only code built again against it.
 */
package com.pelnefen.mitten.protocol

/** 메시지 타입 상수. */
object MessageType {
    // 페어링·생애주기
    const val HELLO = "hello"
    /**
     * Several values are prefixes of others, such as hello of hello.ok, so telling kinds apart
     * needs exact equality rather than a startsWith check.
     */
    const val HELLO_OK = "hello.ok"
    const val PAIR_REQUEST = "pair.request"
    const val PAIR_OK = "pair.ok"
    const val UNPAIR = "unpair"
    const val PING = "ping"
    const val PONG = "pong"
    const val ERROR = "error"

    // 메시지 공유
    const val OTP = "otp"
    const val CLIP_SET = "clip.set"

    // 알림
    const val NOTIF_POSTED = "notif.posted"
    const val NOTIF_REMOVED = "notif.removed"
    const val NOTIF_DISMISS = "notif.dismiss"
    const val NOTIF_REPLY = "notif.reply"
    /**
     * notif.reply is a prefix of this value. The same holds for call.dial, phone.ring,
     * notif.action, notif.backlog, sms.search, sms.messages and sms.contacts against their longer
     * forms.
     */
    const val NOTIF_REPLY_RESULT = "notif.reply.result"
    const val NOTIF_ACTION = "notif.action"
    const val NOTIF_ACTION_RESULT = "notif.action.result"
    const val NOTIF_BACKLOG = "notif.backlog"
    const val NOTIF_BACKLOG_ACK = "notif.backlog.ack"
    const val NOTIF_SNAPSHOT = "notif.snapshot"
    const val NOTIF_AVATAR = "notif.avatar"
    const val NOTIF_IMAGE_GET = "notif.image.get"
    const val NOTIF_IMAGE_FULL = "notif.image.full"
    const val APP_ICON = "app.icon"

    // 미디어·볼륨 제어
    const val MEDIA_COMMAND = "media.command"
    const val MEDIA_STATE = "media.state"
    const val MEDIA_VOLUME = "media.volume"

    // 폰 상태·벨 제어
    const val PHONE_STATE = "phone.state"
    const val PHONE_RING = "phone.ring"
    const val PHONE_RING_RESULT = "phone.ring.result"

    // 통화 기록
    const val CALL_LOG = "call.log"

    // 착신·통화
    const val CALL_STATE = "call.state"
    const val CALL_UPDATE = "call.update"
    const val CALL_DIAL = "call.dial"
    const val CALL_DIAL_RESULT = "call.dial.result"

    // SMS
    const val SMS_THREADS = "sms.threads"
    const val SMS_MESSAGES_GET = "sms.messages.get"
    const val SMS_MESSAGES = "sms.messages"
    const val SMS_SEARCH = "sms.search"
    const val SMS_SEARCH_RESULT = "sms.search.result"
    const val SMS_SEND = "sms.send"
    const val SMS_SEND_RESULT = "sms.send.result"
    const val SMS_CONTACTS_GET = "sms.contacts.get"
    const val SMS_CONTACTS = "sms.contacts"
}
