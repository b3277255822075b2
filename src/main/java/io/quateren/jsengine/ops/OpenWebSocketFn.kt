/*
 * Handles the asynchronous "ws_open" call. It decodes a protobuf OpenWSArgs, asks the shared
 * WebSockets instance to open a socket for that url and session, and returns the resulting status
 * and socket id as a protobuf WSOpeningReply.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedAsyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class OpenWebSocketFn(private val sockets: WebSockets) : InjectedAsyncHandler("ws_open") {
    @Serializable
    data class OpenWSArgs(
        val url: String,
        val sessionId: String
    )

    @Serializable
    data class WSOpeningReply(
        val status: Int,
        val socketId: Int
    )

    override suspend fun call(argsBytes: ByteArray): ByteArray {
        val args = ProtoBuf.decodeFromByteArray<OpenWSArgs>(argsBytes)
        /**
         * The destructuring takes the first two components of whatever openNew returns, in that
         * order: status first, then socket id.
         */
        val (status, socketId) = sockets.openNew(args.url, args.sessionId)
        return ProtoBuf.encodeToByteArray(WSOpeningReply(status, socketId))
    }
}
