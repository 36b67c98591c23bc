package com.pelnefen.mitten.protocol

import java.security.MessageDigest
import java.security.cert.X509Certificate

/** 인증서 SHA-256의 소문자 hex. */
fun fingerprint(cert: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        .joinToString("") { "%02x".format(it) }
