/*
 * Wraps a key store and alias as a TLS identity, exposing that entry's certificate and its
 * fingerprint.
 */
package com.pelnefen.mitten.protocol

import java.security.KeyStore
import java.security.cert.X509Certificate

/** 키 저장소의 한 항목(alias)으로 지정되는 TLS 신원. (순수 Kotlin — android.* import 금지.) */
class TlsIdentity(
    val keyStore: KeyStore,
    val alias: String,
    val password: CharArray? = null,
) {
    /** alias 에 저장된 인증서. */
    val certificate: X509Certificate get() = keyStore.getCertificate(alias) as X509Certificate

    /**
     * Recomputed on every read as 64 lowercase hex characters of the certificate's SHA-256.
     */
    val fingerprint: String get() = fingerprint(certificate)
}
