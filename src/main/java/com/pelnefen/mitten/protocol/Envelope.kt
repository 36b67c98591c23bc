/*
 * Defines the JSON control message. The body stays a raw JsonObject until a caller decodes it with
 * the schema it expects. Envelope.of builds outgoing messages with a fresh random id and the
 * current time, toBytes produces the frame payload, and parse reverses it. All of them go through
 * the shared protocolJson configuration.
 */
package com.pelnefen.mitten.protocol

import java.security.SecureRandom
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** 프로토콜 버전. */
const val PROTOCOL_VERSION = 1

/** 자동 인코딩·디코딩용 공용 Json 설정. */
val protocolJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * 控制消息的信封,以 JSON 编码。
 */
@Serializable
data class Envelope(
    /** 协议版本,默认 1。 */
    val v: Int = PROTOCOL_VERSION,
    /** 消息 id(16 hex)—— 请求与响应靠它对应起来。 */
    val id: String,
    /** 消息类别。 */
    val type: String,
    /** 回复关联:所回复消息的 id。 */
    val re: String? = null,
    /** 发送时间戳(unix ms)。 */
    val ts: Long,
    /** 正文。 */
    val body: JsonObject = JsonObject(emptyMap()),
) {
    /** 把正文按给定的 schema 解读。 */
    fun <T> body(serializer: KSerializer<T>): T = protocolJson.decodeFromJsonElement(serializer, body)

    /** 序列化成一帧控制载荷的字节。 */
    fun toBytes(): ByteArray = protocolJson.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        /** 解析一条收到的控制消息;不合法时抛序列化异常。 */
        fun parse(bytes: ByteArray): Envelope = protocolJson.decodeFromString(serializer(), bytes.decodeToString())

        /**
         * 组装一条待发消息 —— id 与时间戳自生成,正文按给定 serializer 编码。回复用
         * `re` 带上所答之消息的 id。
         */
        fun <T> of(
            type: String,
            serializer: KSerializer<T>,
            body: T,
            re: String? = null,
        ): Envelope =
            Envelope(
                id = newId(),
                type = type,
                re = re,
                ts = System.currentTimeMillis(),
                body = protocolJson.encodeToJsonElement(serializer, body).jsonObject,
            )

        // One generator is shared by every newId call. Each byte is formatted as two hex digits,
        // so the bytes 0x0a and 0xff start the id as "0aff", and eight bytes always give 16
        // characters.
        private val random = SecureRandom()

        /** 8 字节随机 id,编成 16 个 hex 字符。 */
        fun newId(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
