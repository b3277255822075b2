package io.quateren.jsengine

import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/**
 * A handler of calls from JS into Android whose work is not suspending. It is attached to its
 * port like [InjectedAsyncHandler] and answers with the same [InjectedFn.ReplyWithinCall] rules.
 *
 * @property portName - a unique port name to communicate from JS to Android
 */
abstract class InjectedSyncHandler(portName: String) : InjectedFn(portName) {
    /**
     * handles a single call from JS; the returned bytes are sent back to JS as the reply
     */
    @Throws(IOException::class)
    protected abstract fun call(argsBytes: ByteArray): ByteArray?

    private val asAsync = object : InjectedAsyncHandler(portName) {
        override suspend fun call(argsBytes: ByteArray): ByteArray? =
            this@InjectedSyncHandler.call(argsBytes)
    }

    override fun attachToPortAndStartService(fnPort: PortIntoJSEngine, scope: CoroutineScope) =
        asAsync.attachToPortAndStartService(fnPort, scope)
}
