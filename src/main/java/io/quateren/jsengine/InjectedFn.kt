package io.quateren.jsengine

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

/**
 * Base of a handler of calls from JS into Android, communicating over a named port.
 *
 * @property portName a unique port name to communicate from JS to Android
 */

abstract class InjectedFn(val portName: String) : CommonProtoBufs() {

    /**
     * ProtoBuf numbers fields by declaration order; reordering them changes the wire format shared
     * with JS.
     */
    @Serializable
    data class RequestWithinCallIntoAndroid(
        val id: Int, // id used to match a reply to its call
        val args: ByteArray,
    )

    /**
     * err stays null on success; when it is set, res is empty.
     */
    @Serializable
    data class ReplyWithinCall(
        val id: Int,
        val res: ByteArray,
        val err: String? = null,
    )

    /**
     * sets up a port to and from JS.
     * @param fnPort a port that this function will attach itself to, to receive calls and send replies.
     * @param scope the scope in which calls are handled.
     */
    abstract fun attachToPortAndStartService(fnPort: PortIntoJSEngine, scope: CoroutineScope)
}
