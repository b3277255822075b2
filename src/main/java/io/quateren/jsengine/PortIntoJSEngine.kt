package io.quateren.jsengine

import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.Message

/**
 * One named message channel into an isolate; messages both ways are array buffers.
 * JS gets its end of the channel by the same name.
 */
class PortIntoJSEngine(isolate: JavaScriptIsolate, val name: String) {

    private var onMessage: ((ByteArray) -> Unit)? = null

    private val port = isolate.createMessageChannel(name, { it.run() }) { msg ->
        onMessage?.invoke(msg.arrayBuffer)
    }

    /**
     * Messages from JS go to [onMsg]; those that come before it is set are dropped.
     */
    fun connectTo(onMsg: (ByteArray) -> Unit) {
        onMessage = onMsg
    }

    fun sendIntoJS(bytes: ByteArray) {
        port.postMessage(Message.createArrayBufferMessage(bytes))
    }

    fun close() {
        port.close()
    }
}
