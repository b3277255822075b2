/*
 * Handles the "nacl_sbox_pack" request: it decodes protobuf arguments holding message, nonce and
 * key, then passes them to nacl.SecretBox.seal through computeAsync on the supplied executor and
 * returns the sealed bytes.
 */
package io.quateren.jsengine.ops.nacl

import io.quateren.computeAsync
import io.quateren.jsengine.InjectedAsyncHandler
import java.util.concurrent.Executor
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * @see nacl.SecretBox.seal
 */
internal class NaclSBoxPackOp(
    private val executor: Executor,
) : InjectedAsyncHandler("nacl_sbox_pack") {
    /**
     * Declaration order gives m, n and k protobuf numbers 1, 2 and 3, so reordering these fields
     * changes the expected encoding.
     */
    @Serializable
    private data class PackArgs(
        val m: ByteArray,
        val n: ByteArray,
        val k: ByteArray
    )

    override suspend fun call(argsBytes: ByteArray): ByteArray {
        val args = ProtoBuf.decodeFromByteArray<PackArgs>(argsBytes)
        return computeAsync(executor) { nacl.SecretBox.seal(args.m, args.n, args.k) }
    }
}
