// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

import java.util.concurrent.Executor
import org.mozilla.javascript.Scriptable

/** The Android end of a named channel to JavaScript's `android.getNamedMessagePort(name)`. */
class MessagePort internal constructor(
    private val isolate: JavaScriptIsolate,
    internal val name: String,
    private val executor: Executor,
    private val client: MessagePortClient,
) : AutoCloseable {
    @Volatile
    internal var closed = false

    // Touched only on the isolate's JS thread.
    internal val pending = ArrayDeque<Message>()
    internal var jsPort: Scriptable? = null

    /** Queues [message] for JavaScript's `port.onmessage` (delivered on the isolate thread). */
    fun postMessage(message: Message) {
        if (closed) return
        isolate.deliverLater(this, message)
    }

    /** Called on the JS thread when JavaScript posts a message: hands it to the client on its executor. */
    internal fun receiveFromJs(message: Message) {
        if (closed) return
        executor.execute { if (!closed) client.onMessage(message) }
    }

    /** After closing, messages in both directions are dropped silently. */
    override fun close() {
        closed = true
    }
}
