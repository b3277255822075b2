/*
 * Handles the "ws_close" call by decoding protobuf-encoded CloseArgs and passing the socket id,
 * code and reason to the shared WebSockets close method, returning null.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class CloseWebSocketFn(private val sockets: WebSockets) : InjectedSyncHandler("ws_close") {
    @Serializable
    data class CloseArgs(val socketId: Int, val code: Int = 1000, val reason: String? = null)

    override fun call(argsBytes: ByteArray): ByteArray? {
        val args = ProtoBuf.decodeFromByteArray<CloseArgs>(argsBytes)
        sockets.close(args.socketId, args.code, args.reason)
        return null
    }

}
