/*
 * Turns a key into eight lowercase hex characters from the first four SHA-256 bytes of its UTF-8
 * encoding.
 */
package com.pelnefen.mitten.protocol

import java.security.MessageDigest

// SHA-256(key) 前 4 字节的十六进制
object NotifHash {
    fun k(key: String): String {
        val dgst = MessageDigest.getInstance("SHA-256").digest(key.encodeToByteArray())
        return dgst.take(4).joinToString("") { "%02x".format(it) }
    }
}
