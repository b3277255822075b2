/*
 * Serves the synchronous "crypto_random" call by decoding a protobuf byte count and returning that
 * many bytes from one SecureRandom, which is kept for the handler's lifetime.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedSyncHandler
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class RandomFn : InjectedSyncHandler("crypto_random") {
    private val random = SecureRandom()

    @Serializable
    data class NumOfBytesArgs(
        val numOfBytes: Int
    )

    override fun call(argsBytes: ByteArray): ByteArray {
        val (numOfBytes) = ProtoBuf.decodeFromByteArray<NumOfBytesArgs>(argsBytes)
        // A count of zero yields an empty array, and a negative count makes ByteArray throw
        // NegativeArraySizeException.
        val bytes = ByteArray(numOfBytes)
        random.nextBytes(bytes)
        return bytes
    }

}
