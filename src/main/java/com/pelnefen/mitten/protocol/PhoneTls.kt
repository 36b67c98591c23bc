/*
 * Opens a TLS 1.3 client connection to a peer identified by a pinned certificate fingerprint
 * rather than a certificate authority, and presents the caller's own certificate for mutual
 * authentication. context builds an SSLContext from a key manager that always offers the one
 * identity and a trust manager that compares the leaf certificate's fingerprint. connect opens a
 * plain socket with a timeout, wraps it with that context and finishes the handshake before
 * returning.
 */
package com.pelnefen.mitten.protocol

import java.net.InetSocketAddress
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

object PhoneTls {
    fun context(identity: TlsIdentity, expectedFp: String): SSLContext {
        // Every client-alias query answers identity.alias and every server-alias query answers
        // null, so this context can only act as a client.
        val km = object : X509ExtendedKeyManager() {
            override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?) = identity.alias
            override fun chooseEngineClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, engine: SSLEngine?) = identity.alias
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? = null
            override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(identity.alias)
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
            override fun getCertificateChain(alias: String?) = arrayOf(identity.certificate)
            // The key is always fetched under identity.alias with identity.password, whatever
            // alias is asked for.
            override fun getPrivateKey(alias: String?) = identity.keyStore.getKey(identity.alias, identity.password) as PrivateKey
        }
        // Client-only: the server is trusted solely by its pinned certificate fingerprint.
        val tm = object : X509ExtendedTrustManager() {
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("클라이언트 전용")
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("클라이언트 전용")
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("클라이언트 전용")
            private fun check(chain: Array<X509Certificate>) {
                // Only chain[0], the leaf, is compared, against the pin lowercased with
                // Locale.ROOT. A thrown FingerprintMismatch carries the actual value and makes the
                // handshake fail.
                val actual = fingerprint(chain[0])
                if (actual != expectedFp.lowercase(Locale.ROOT)) throw FingerprintMismatch(actual)
            }
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = check(chain)
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // A null SecureRandom lets the provider use its default randomness source.
        return SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(km), arrayOf(tm), null) }
    }

    fun connect(host: String, port: Int, identity: TlsIdentity, expectedFp: String, timeoutMs: Int = 5000, socketFactory: SocketFactory = SocketFactory.getDefault()): SSLSocket {
        val raw = socketFactory.createSocket()
        try {
            // timeoutMs bounds the TCP connect here and the handshake reads below. soTimeout is
            // then reset to 0, so later reads block without limit.
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            // autoClose is true, so closing the returned SSLSocket also closes raw.
            return (context(identity, expectedFp).socketFactory.createSocket(raw, host, port, true) as SSLSocket).apply {
                enabledProtocols = arrayOf("TLSv1.3")
                soTimeout = timeoutMs
                startHandshake()
                soTimeout = 0
            }
        } catch (e: Exception) { raw.close(); throw e }
    }
}
