/*
 * Exercises the core's network ops against a MockWebServer bound to loopback: HTTP requests,
 * WebSocket open, send and close, refused connections and the online check. Each test first
 * enqueues or dispatches what the server will answer. It then calls an op by name through
 * core.call or core.raw and checks both the decoded reply and what the server recorded through
 * takeRequest. WebSocket events come back asynchronously on the JS side, so openSocket installs a
 * queueing handler on the "ws_events" port and must run before nextEvent reads from it.
 */
package io.quateren

import android.net.ConnectivityManager
import io.quateren.jsengine.caps.ConnectivityIsOnlineCheck.OnlineStatus
import io.quateren.jsengine.ops.CloseWebSocketFn.CloseArgs
import io.quateren.jsengine.ops.OpenWebSocketFn.OpenWSArgs
import io.quateren.jsengine.ops.OpenWebSocketFn.WSOpeningReply
import io.quateren.jsengine.ops.RequestFn.Header
import io.quateren.jsengine.ops.RequestFn.Reply
import io.quateren.jsengine.ops.RequestFn.RequestArgs
import io.quateren.jsengine.ops.SendOverWebSocketFn.SendArgs
import io.quateren.jsengine.ops.WebSockets.SocketEvent
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Port 0 lets the system pick a free port, so every address in these tests comes from
     * server.url rather than a fixed number.
     */
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
    private val core = CoreHarness()

    @After
    fun tearDown() {
        core.close()
        server.shutdown()
    }

    /**
     * This fills the same slots as the POST below, but with no session id, no request headers, no
     * reply headers asked for, no content type and an empty body.
     */
    private fun get(url: String) = RequestArgs("GET", url, null, null, emptyArray(), emptyArray(), null, null, null, ByteArray(0))

    /** JS keeps the events that it gets over "ws_events". */
    private fun openSocket(): WSOpeningReply {
        // If a nextEvent Promise is already waiting, the event just pushed is shifted straight to
        // it; otherwise it stays queued, so no event is lost whichever side comes first.
        core.eval("""var events = [], waiting = null; android.getNamedMessagePort('ws_events').onmessage =
            function (e) { events.push(hex(e.data)); if (waiting) { waiting(events.shift()); waiting = null; } };""")
        val url = server.url("/ws").toString().replaceFirst("http", "ws")
        return core.call<OpenWSArgs, WSOpeningReply>("ws_open", OpenWSArgs(url, "s-2"))
    }

    /** The next of them, waited for within eval's bound. */
    private fun nextEvent(): SocketEvent = ProtoBuf.decodeFromByteArray(CoreHarness.unhex(core.eval(
        "new Promise(function (resolve) { if (events.length) resolve(events.shift()); else waiting = resolve; })"
    )))

    @Test
    fun httpRequestSendsCallAndAnswersChosenParts() {
        // The two enqueued responses are handed out in order, the first to the POST and the second
        // to the GET.
        server.enqueue(MockResponse().setResponseCode(201).addHeader("X-A", "a").setBody("made"))
        server.enqueue(MockResponse().setBody("got"))
        // X-Tag is sent twice to check that repeated headers keep both values. Of the two header
        // names asked back, only X-A exists in the response, and the reply simply leaves X-Missing
        // out.
        val post = core.call<RequestArgs, Reply>("http_request", RequestArgs(
            "POST", server.url("/p?q=1").toString(), null, "s-1",
            arrayOf(Header("X-Tag", "t1"), Header("X-Tag", "t2")), arrayOf("X-A", "X-Missing"),
            null, null, "application/json", "{\"n\":1}".toByteArray()
        ))
        assertEquals(201, post.status)
        assertEquals(listOf("X-A" to "a"), post.headers!!.map { it.name to it.value })
        assertEquals("made", post.body.decodeToString())
        val posted = server.takeRequest()
        assertEquals("POST /p?q=1 HTTP/1.1", posted.requestLine)
        assertEquals(listOf("t1", "t2"), posted.headers.values("X-Tag"))
        // The fourth argument reaches the server as the X-Session-Id header.
        assertEquals("s-1", posted.getHeader("X-Session-Id"))
        assertEquals("application/json", posted.getHeader("Content-Type"))
        assertEquals("{\"n\":1}", posted.body.readUtf8())

        val got = core.call<RequestArgs, Reply>("http_request", get(server.url("/g").toString()))
        assertEquals(200, got.status)
        assertEquals("got", got.body.decodeToString())
        assertEquals("GET /g HTTP/1.1", server.takeRequest().requestLine)
    }

    @Test
    fun webSocketCarriesMessagesBothWaysAndCloses() {
        // The server side echoes each text with a "got " prefix and answers a close with the same
        // code and reason, so the closing handshake completes.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("got $text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        }))
        val open = openSocket()
        // 101 is Switching Protocols, the status of a completed WebSocket upgrade.
        assertEquals(101, open.status)
        assertEquals("s-2", server.takeRequest().getHeader("X-Session-Id"))

        assertNull(core.raw("ws_send", SendArgs(open.socketId, text = "hi")).err)
        assertEquals(SocketEvent(open.socketId, "message", text = "got hi"), nextEvent())

        assertNull(core.raw("ws_close", CloseArgs(open.socketId, 1000, "bye")).err)
        // The closed event carries the code and reason echoed back by the server: 1000 and "bye".
        assertEquals(SocketEvent(open.socketId, "closed", text = "bye", code = 1000), nextEvent())
    }

    @Test
    fun peerCloseWithoutCodeReachesJsAsClosed() {
        // The handshake is built by hand so the body can be a raw close frame. As RFC 6455
        // requires, Sec-WebSocket-Accept is the base64 of the SHA-1 of the client key joined to
        // the protocol's fixed GUID.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(101)
                .setHeader("Connection", "Upgrade").setHeader("Upgrade", "websocket")
                .setHeader("Sec-WebSocket-Accept", (request.getHeader("Sec-WebSocket-Key") +
                    "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encodeUtf8().sha1().base64())
                .setBody(Buffer().write(byteArrayOf(0x88.toByte(), 0))) // close frame, no code
        }
        val open = openSocket()
        // A close frame with no code is reported as 1005, the RFC 6455 value for no status
        // received, with an empty reason.
        assertEquals(SocketEvent(open.socketId, "closed", text = "", code = 1005), nextEvent())
    }

    @Test
    fun refusedConnectionsReachJsAsErr() {
        // This binds a free port and releases it at once, so nothing should be listening there
        // when the ops connect.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Both ops report the failure through err instead of throwing into the test.
        assertNotNull(core.raw("http_request", get("http://127.0.0.1:$port/")).err)
        assertNotNull(core.raw("ws_open", OpenWSArgs("ws://127.0.0.1:$port/", "s-3")).err)
    }

    @Test
    fun onlineCheckFollowsDefaultNetwork() {
        val manager = core.service.getSystemService(ConnectivityManager::class.java)
        // single() also fails the test unless exactly one network callback has been registered
        // with the manager.
        val callback = shadowOf(manager).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        fun status() = ProtoBuf.decodeFromByteArray<OnlineStatus>(core.raw("connectivity_isOnline", ByteArray(0)).res).status

        // The callbacks are fed directly, and the status must track them: onAvailable gives
        // "network-present" and onLost gives "no-network".
        callback.onAvailable(network)
        assertEquals("network-present", status())
        callback.onLost(network)
        assertEquals("no-network", status())
    }
}
