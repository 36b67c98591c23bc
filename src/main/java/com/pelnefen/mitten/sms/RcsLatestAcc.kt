package com.pelnefen.mitten.sms

/** rcsLatest 집계용 누적 레코드. */
class RcsLatestAcc(var date: Long, var snippet: String?, var unread: Int, val recipients: List<String>)
