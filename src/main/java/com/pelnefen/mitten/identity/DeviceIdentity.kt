/*
 * Creates, once per install, an EC key pair on the secp256r1 curve in the Android Keystore for
 * signing, and exposes its certificate and the certificate's SHA-256 fingerprint. loadOrCreate
 * generates the key only when ALIAS is absent, so later calls return the same certificate.
 * fingerprint turns that certificate into a stable hex string.
 */
package com.pelnefen.mitten.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import javax.security.auth.x500.X500Principal

/**
 * 이 폰의 신원입니다.
 *
 * 개인키는 Android Keystore 의 EC 비대칭키입니다.
 */
object DeviceIdentity {

    /**
     * Changing this alias makes loadOrCreate generate a new key, and therefore a new fingerprint.
     */
    const val ALIAS = "mitten-identity"

    /** @return 인증서와 이번 호출로 새로 만들었는지. */
    fun loadOrCreate(): Pair<X509Certificate, Boolean> {
        val keyStore = keyStore()
        // This is true only on the call that generates the key, and that value is returned as the
        // second element of the pair.
        val created = !keyStore.containsAlias(ALIAS)
        if (created) {
            @Suppress("MaxLineLength")
            val spec = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
                .setCertificateSubject(X500Principal("CN=Mitten device identity"))
                .build()
            // The generated pair is not used here; the key stays inside the keystore under ALIAS,
            // and the certificate below is read back from it.
            KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            ).run {
                initialize(spec)
                generateKeyPair()
            }
        }
        // The keystore stores a certificate with the generated key, which is why it can be read
        // right after generation.
        val cert = keyStore.getCertificate(ALIAS) as X509Certificate
        return cert to created
    }

    /**
     * The keystore must be loaded with a null parameter before aliases or certificates can be
     * read.
     */
    fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** 인증서의 SHA-256 지문(소문자 16진수)입니다. 저장하지 않고 매번 계산합니다. */
    fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded)
            .joinToString("") { "%02x".format(it) }
}
