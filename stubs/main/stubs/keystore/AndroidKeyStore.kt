// Stands in for the device's Android Keystore: the "AndroidKeyStore" JCA provider (key store, EC key pairs with a self-signed certificate, AES keys).
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The device's key store. Its keys live as long as the JVM, as a device's outlive the app's
 * process.
 */
object AndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    private class Stored(val entry: KeyStore.Entry, val created: Date)

    private val entries = ConcurrentHashMap<String, Stored>()

    /** Installs the provider, as the device has it; a provider of an older class loader is replaced. */
    fun register() {
        val current = Security.getProvider(NAME)
        if (current is StoreProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StoreProvider())
    }

    private class StoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
        init {
            putService(Engine(this, "KeyStore", NAME) { Store() })
            putService(Engine(this, "KeyPairGenerator", "EC") { EcGenerator() })
            putService(Engine(this, "KeyGenerator", "AES") { AesGenerator() })
        }
    }

    private class Engine(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(provider, type, algorithm, Engine::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$NAME is loaded with null" }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]?.entry) {
            is KeyStore.PrivateKeyEntry -> e.privateKey
            is KeyStore.SecretKeyEntry -> e.secretKey
            else -> null
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias]?.entry as? KeyStore.PrivateKeyEntry)?.certificateChain

        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.keys.firstOrNull { engineGetCertificate(it) == cert }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        // Keys are made inside the store; none is imported and the store is never written out.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("$NAME makes its keys itself")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("$NAME makes its keys itself")
        /**
         * A device's Keystore accepts trusted-certificate entries here. This stub throws, and
         * engineIsCertificateEntry always answers false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("$NAME holds no lone certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME is not written out")
    }

    /** An EC key pair under the spec's alias, with the self-signed certificate the spec describes. */
    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            this.random = random
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("$NAME needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").run {
                val curve = spec.algorithmParameterSpec
                val size = spec.keySize.takeIf { it > 0 } ?: 256
                when {
                    curve != null && random != null -> initialize(curve, random)
                    curve != null -> initialize(curve)
                    random != null -> initialize(size, random)
                    else -> initialize(size)
                }
                generateKeyPair()
            }
            val holder = JcaX509v3CertificateBuilder(
                spec.certificateSubject,
                spec.certificateSerialNumber ?: BigInteger.ONE,
                spec.certificateNotBefore,
                spec.certificateNotAfter,
                spec.certificateSubject,
                pair.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            entries[spec.keystoreAlias] = Stored(KeyStore.PrivateKeyEntry(pair.private, arrayOf(cert)), Date())
            // The pair holds ordinary software keys: getEncoded on the private key gives its
            // bytes, and any provider can sign with it. A device's Keystore private key gives null
            // from getEncoded, and the device enforces the spec's purposes and user-authentication
            // settings, which this stub ignores.
            return KeyPair(cert.publicKey, pair.private)
        }
    }

    /** An AES key under the spec's alias, for the default provider's ciphers (AES/GCM/NoPadding). */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 128) / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            // The spec's purposes, block modes and authentication settings are ignored here, and
            // getEncoded returns the raw key bytes. A device's Keystore enforces those settings
            // and gives null from getEncoded.
            val key = SecretKeySpec(bytes, "AES")
            entries[spec.keystoreAlias] = Stored(KeyStore.SecretKeyEntry(key), Date())
            return key
        }
    }
}
