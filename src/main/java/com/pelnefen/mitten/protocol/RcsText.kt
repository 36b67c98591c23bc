package com.pelnefen.mitten.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// 从各种消息体里提取可读文本：纯文本原样返回；含 displayText/title/description/text 的 JSON 提取成可读行。
object RcsText {
    private val json = Json { ignoreUnknownKeys = true }
    private val TEXT_KEYS = setOf("title", "description", "text")

    fun of(contentType: String?, body: String?): String {
        val text = body ?: ""
        val ct = (contentType ?: "").lowercase()
        if (ct.startsWith("text/")) return text
        if (!ct.contains("json") && !text.trimStart().startsWith("{")) return text
        // Unparseable input returns empty text when the type names JSON, otherwise the raw body.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return if (ct.contains("json")) "" else text
        val out = mutableListOf<String>()
        // A top-level response object narrows extraction to displayText, e.g.
        // {"response":{"displayText":"Hi"}} gives "Hi".
        if (root is JsonObject && root.containsKey("response")) {
            collect(root["response"]!!, out, setOf("displayText"))
        } else {
            collect(root, out, TEXT_KEYS)
        }
        val joined = out.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        // An empty result falls back to the raw body only for non-JSON types.
        if (joined.isNotEmpty() || ct.contains("json")) return joined
        return text
    }

    private fun collect(e: JsonElement, out: MutableList<String>, keys: Set<String>) {
        when (e) {
            is JsonObject -> for ((k, v) in e) {
                // Everything under suggestions is ignored at any depth.
                if (k == "suggestions") continue
                // A matching key whose value is not a string is still searched inside.
                if (k in keys && v is JsonPrimitive && v.isString) out.add(v.content) else collect(v, out, keys)
            }
            is JsonArray -> for (c in e) collect(c, out, keys)
            else -> {}
        }
    }
}
