package io.quateren.jsengine.ops

import io.quateren.jsengine.PortIntoJSEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Open web sockets by id. What a socket receives, and its closing, go into JS over [events]
 * as [SocketEvent]s.
 */
class WebSockets(private val events: PortIntoJSEngine) {

    /**
     * event is "message" (with text or bin), "closed" (with code and reason in text), or "failed"
     * (with the error in text).
     */
    @Serializable
    data class SocketEvent(
        val socketId: Int,
        val event: String,
        val text: String? = null,
        val bin: ByteArray? = null,
        val code: Int? = null,
    )

    private val client = OkHttpClient()
    private val sockets = ConcurrentHashMap<Int, WebSocket>()
    private val lastId = AtomicInteger(0)

    /**
     * Answers the HTTP status of the opening and the new socket's id.
     */
    suspend fun openNew(url: String, sessionId: String): Pair<Int, Int> {
        val socketId = lastId.incrementAndGet()
        val opening = CompletableDeferred<Int>()
        val request = Request.Builder().url(url).addHeader(SESSION_ID_HEADER, sessionId).build()
        client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[socketId] = webSocket
                opening.complete(response.code)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                send(SocketEvent(socketId, "message", text = text))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                send(SocketEvent(socketId, "message", bin = bytes.toByteArray()))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1005 (the peer's close frame had no code) is reserved: OkHttp may not send it back.
                webSocket.close(if (code == 1005) 1000 else code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(socketId)
                send(SocketEvent(socketId, "closed", text = reason, code = code))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(socketId)
                if (!opening.completeExceptionally(t)) {
                    send(SocketEvent(socketId, "failed", text = t.message))
                }
            }
        })
        return Pair(opening.await(), socketId)
    }

    fun sendOn(socketId: Int, text: String?, bin: ByteArray?): Boolean {
        val socket = find(socketId)
        return if (text != null) socket.send(text) else socket.send((bin ?: ByteArray(0)).toByteString())
    }

    fun close(socketId: Int, code: Int, reason: String?): Boolean = find(socketId).close(code, reason)

    private fun find(socketId: Int): WebSocket =
        sockets[socketId] ?: throw IllegalStateException("No open web socket $socketId")

    private fun send(event: SocketEvent) {
        events.sendIntoJS(ProtoBuf.encodeToByteArray(event))
    }

    companion object {
        const val EVENTS_PORT = "ws_events"
    }
}
