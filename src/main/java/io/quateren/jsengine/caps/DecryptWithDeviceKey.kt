/*
 * Decrypts caller-supplied bytes with a named device key. call decodes a protobuf-encoded
 * CryptArgs from the raw argument bytes, looks up the key by keyName through getDeviceKey, and
 * returns the result of decrypt for that key and payload without changing it.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class DecryptWithDeviceKey : InjectedSyncHandler("keystore_decrypt") {

    /**
     * These are the wire fields of the arguments; with no explicit field numbers, protobuf numbers
     * keyName as field 1 and data as field 2 by declaration order.
     */
    @Serializable
    data class CryptArgs(
        val keyName: String,
        val data: ByteArray
    )

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    override fun call(argsBytes: ByteArray): ByteArray {
        /**
         * Destructuring follows declaration order, so keyName comes before data; a malformed
         * buffer fails here, before any key lookup.
         */
        val (keyName, data) = ProtoBuf.decodeFromByteArray(
            CryptArgs.serializer(),
            argsBytes
        )

        return decrypt(getDeviceKey(keyName), data)
    }
}
