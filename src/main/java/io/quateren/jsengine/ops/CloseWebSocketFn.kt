package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedHandler

/**
 * Handler injected under the name "ws_close"; it keeps the WebSockets instance it is given.
 */
internal class CloseWebSocketFn(private val sockets: WebSockets) : InjectedHandler("ws_close") {
    override suspend fun call(jsonArgs: String, byteArrays: List<ByteArray>): Result {
        TODO("Not yet implemented")
    }

}
