package com.pelnefen.mitten.protocol

import kotlinx.serialization.Serializable

/** A page of messages from one thread; [more] flags that further messages remain. */
@Serializable
data class SmsMessages(val thread: Long, val messages: List<SmsMessage>, val more: Boolean = false)
