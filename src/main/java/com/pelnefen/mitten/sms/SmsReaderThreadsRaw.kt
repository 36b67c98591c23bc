package com.pelnefen.mitten.sms

/** threads 1차 수집 레코드. */
class SmsReaderThreadsRaw(
    val id: Long,
    val recipients: List<Long>,
    val date: Long,
    val unread: Int,
    val snippet: String?,
)
