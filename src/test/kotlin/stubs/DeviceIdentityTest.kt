package stubs

import com.pelnefen.mitten.identity.DeviceIdentity
import java.security.PrivateKey
import java.security.Signature
import javax.security.auth.x500.X500Principal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStore

/** DeviceIdentity makes its key once in the device's key store, as the harness registers it. */
@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    @Test
    fun createsItsSigningKeyOnceAndReadsItBack() {
        AndroidKeyStore.register()
        // The store outlives an app process, so start from a device without the key.
        DeviceIdentity.keyStore().deleteEntry(DeviceIdentity.ALIAS)

        val (cert, created) = DeviceIdentity.loadOrCreate()
        assertTrue(created)
        assertEquals(X500Principal("CN=Mitten device identity"), cert.subjectX500Principal)
        cert.verify(cert.publicKey)
        assertEquals(64, DeviceIdentity.fingerprint(cert).length)

        val (again, createdAgain) = DeviceIdentity.loadOrCreate()
        assertFalse(createdAgain)
        assertArrayEquals(cert.encoded, again.encoded)

        // The stored private key is the one the certificate vouches for, as TLS needs.
        val key = DeviceIdentity.keyStore().getKey(DeviceIdentity.ALIAS, null) as PrivateKey
        val signed = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(1); sign() }
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(cert); update(1); verify(signed) })
    }
}
