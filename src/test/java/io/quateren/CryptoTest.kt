/*
 * Tests through the harness that a NaCl secret box made from random key and nonce bytes opens only
 * with that key, and that data sealed under a device key name decrypts only under that same name.
 * Each test gets a fresh harness, built after the keystore provider is registered.
 */
package io.quateren

import io.quateren.jsengine.caps.EncryptWithDeviceKey.CryptArgs
import io.quateren.jsengine.ops.RandomFn.NumOfBytesArgs
import keystore.AndroidKeyStoreStandIn
import kotlinx.serialization.Serializable
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private lateinit var core: CoreHarness

    /** The wire shape of nacl_sbox_pack's (m, n, k) and nacl_sbox_open's (c, n, k) arguments. */
    @Serializable
    class Box(val bytes: ByteArray, val n: ByteArray, val k: ByteArray)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        core = CoreHarness()
    }

    @After
    fun tearDown() {
        core.close()
    }

    /**
     * Returns n random bytes from the core's crypto_random port.
     */
    private fun random(n: Int) = core.ok("crypto_random", NumOfBytesArgs(n))

    @Test
    fun secretBoxWithRandomKeyOpensOnlyWithThatKey() {
        val key = random(32)
        val other = random(32)
        val nonce = random(24)
        assertEquals(32, key.size)
        assertEquals(24, nonce.size)
        // If the two random keys were equal, the wrong-key check below would prove nothing.
        assertFalse(key.contentEquals(other))

        val message = "secret message".toByteArray()
        val box = core.ok("nacl_sbox_pack", Box(message, nonce, key))
        assertArrayEquals(message, core.ok("nacl_sbox_open", Box(box, nonce, key)))
        // Opening with the other key must give an error, not some other plaintext.
        assertNotNull(core.raw("nacl_sbox_open", Box(box, nonce, other)).err)
    }

    @Test
    fun deviceKeyDecryptsOnlyUnderItsName() {
        val data = "device data".toByteArray()
        val sealed = core.ok("keystore_encrypt", CryptArgs("key-a", data))
        assertFalse(sealed.contentEquals(data))
        assertArrayEquals(data, core.ok("keystore_decrypt", CryptArgs("key-a", sealed)))
        // key-b names a different keystore key, so decrypting must end in an err.
        assertNotNull(core.raw("keystore_decrypt", CryptArgs("key-b", sealed)).err)
    }
}
