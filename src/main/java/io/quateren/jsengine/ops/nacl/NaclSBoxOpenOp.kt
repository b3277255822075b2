/*
 * Handles the "nacl_sbox_open" request: it decodes protobuf arguments holding ciphertext, nonce
 * and key, then passes them to nacl.SecretBox.open through computeAsync on the supplied executor
 * and returns the resulting bytes.
 */
package io.quateren.jsengine.ops.nacl

import io.quateren.computeAsync
import io.quateren.jsengine.InjectedAsyncHandler
import java.util.concurrent.Executor
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * @see nacl.SecretBox.open
 */
internal class NaclSBoxOpenOp(
    private val executor: Executor,
) : InjectedAsyncHandler("nacl_sbox_open") {
    @Serializable
    private data class OpenArgs(
        val c: ByteArray,
        val n: ByteArray,
        val k: ByteArray
    )

    override suspend fun call(argsBytes: ByteArray): ByteArray {
        val args = ProtoBuf.decodeFromByteArray<OpenArgs>(argsBytes)
        return computeAsync(executor) { nacl.SecretBox.open(args.c, args.n, args.k) }
    }
}
