/*
 * Handles the "ws_send" call by decoding protobuf-encoded SendArgs and passing socket id, text and
 * bytes to WebSockets.sendOn, returning null.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedSyncHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class SendOverWebSocketFn(private val sockets: WebSockets) : InjectedSyncHandler("ws_send") {
    /**
     * A text message when text is given, else a binary one.
     */
    @Serializable
    data class SendArgs(val socketId: Int, val text: String? = null, val bin: ByteArray? = null)

    override fun call(argsBytes: ByteArray): ByteArray? {
        val args = ProtoBuf.decodeFromByteArray<SendArgs>(argsBytes)
        sockets.sendOn(args.socketId, args.text, args.bin)
        return null
    }
}
