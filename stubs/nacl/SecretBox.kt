// Stand-in for the NaCl secret box (XSalsa20-Poly1305, as crypto_secretbox_easy), built on BouncyCastle.
package nacl

import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * The NaCl secret box: XSalsa20 with a 24-byte nonce and a 32-byte key, authenticated by Poly1305.
 * The box is the 16-byte tag followed by the cipher text, so it is 16 bytes longer than the message.
 *
 * The first 32 bytes of the XSalsa20 key stream are the one-time Poly1305 key; the message is
 * encrypted with the key stream from byte 32 on, and the tag is taken over the cipher text.
 */
object SecretBox {
    const val KEY_BYTES = 32
    const val NONCE_BYTES = 24
    const val TAG_BYTES = 16

    /** Encrypts and authenticates [m]; returns tag || cipher text. */
    @JvmStatic
    fun seal(m: ByteArray, n: ByteArray, k: ByteArray): ByteArray {
        val stream = keyStream(n, k)
        val polyKey = polyKey(stream)
        val out = ByteArray(TAG_BYTES + m.size)
        stream.processBytes(m, 0, m.size, out, TAG_BYTES)
        val tag = tag(polyKey, out, TAG_BYTES, m.size)
        System.arraycopy(tag, 0, out, 0, TAG_BYTES)
        return out
    }

    /**
     * Checks the tag at the start of [c] and returns the message. Throws AEADBadTagException (a
     * GeneralSecurityException) when [c] is shorter than the tag or the tag does not match, which
     * is what a wrong key, a wrong nonce or a changed byte gives.
     */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun open(c: ByteArray, n: ByteArray, k: ByteArray): ByteArray {
        val stream = keyStream(n, k)
        if (c.size < TAG_BYTES) {
            throw AEADBadTagException(
                "secret box is ${c.size} bytes, shorter than the $TAG_BYTES-byte tag"
            )
        }
        val length = c.size - TAG_BYTES
        val expected = tag(polyKey(stream), c, TAG_BYTES, length)
        if (!MessageDigest.isEqual(expected, c.copyOfRange(0, TAG_BYTES))) {
            throw AEADBadTagException("secret box failed authentication (wrong key or nonce, or changed)")
        }
        val m = ByteArray(length)
        stream.processBytes(c, TAG_BYTES, length, m, 0)
        return m
    }

    /** An XSalsa20 stream for [n] and [k], positioned at byte 0 of its key stream. */
    private fun keyStream(n: ByteArray, k: ByteArray): XSalsa20Engine {
        require(k.size == KEY_BYTES) { "secret box key must be $KEY_BYTES bytes, not ${k.size}" }
        require(n.size == NONCE_BYTES) { "secret box nonce must be $NONCE_BYTES bytes, not ${n.size}" }
        val engine = XSalsa20Engine()
        engine.init(true, ParametersWithIV(KeyParameter(k), n))
        return engine
    }

    /** The first 32 key stream bytes, the one-time Poly1305 key; leaves [stream] at byte 32. */
    private fun polyKey(stream: XSalsa20Engine): ByteArray {
        val polyKey = ByteArray(32)
        stream.processBytes(ByteArray(32), 0, 32, polyKey, 0)
        return polyKey
    }

    /** The Poly1305 tag under [polyKey] over [len] bytes of [data] from [off]; clears [polyKey]. */
    private fun tag(polyKey: ByteArray, data: ByteArray, off: Int, len: Int): ByteArray {
        val mac = Poly1305()
        mac.init(KeyParameter(polyKey))
        mac.update(data, off, len)
        val out = ByteArray(TAG_BYTES)
        mac.doFinal(out, 0)
        polyKey.fill(0)
        return out
    }
}
