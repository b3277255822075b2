/*
 * Encrypts caller-supplied bytes with a named device key. call decodes a protobuf-encoded
 * CryptArgs from the raw argument bytes, resolves the key through getDeviceKey, and returns
 * whatever encryptWithIVAtStart produces for that key and payload.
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

class EncryptWithDeviceKey : InjectedSyncHandler("keystore_encrypt") {

    /**
     * This has the same wire shape as in DecryptWithDeviceKey: keyName is field 1 and data is
     * field 2 by declaration order, and callers must encode both fields.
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
         * A malformed or incomplete argument buffer throws here, before any key lookup or
         * encryption runs.
         */
        val (keyName, data) = ProtoBuf.decodeFromByteArray(
            CryptArgs.serializer(),
            argsBytes
        )

        return encryptWithIVAtStart(getDeviceKey(keyName), data)
    }
}
