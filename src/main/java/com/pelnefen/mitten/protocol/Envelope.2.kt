/*
 * Holds the shared protocol version and a lenient Json configuration that skips unknown keys.
 */
package com.pelnefen.mitten.protocol

import kotlinx.serialization.json.Json

/** 프로토콜 버전. */
const val PROTOCOL_VERSION = 1

/** 자동 인코딩·디코딩용 공용 Json 설정. */
val ProtocolJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
