package io.quateren.jsengine

import android.util.Log
import io.quateren.RuntimeException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * An asynchronous handler of calls from JS into Android. Calls arrive on a port, each call is
 * processed in its own coroutine, and its result is sent back to JS through the same port.
 *
 * To implement a handler of a JS call into Android, create an object that implements [InjectedAsyncHandler].
 *
 * ```
 * object : InjectedAsyncHandler(portName) {
 *     override suspend fun call(argsBytes: ByteArray): ByteArray? {
 *         val req = ...decodeFromByteArray(...)
 *         val res = actualWork(req)
 *         return ...encodeToByteArray(res)
 *     }
 * }
 * ```
 *
 * @property portName - a unique port name to communicate from JS to Android
 *
 */
abstract class InjectedAsyncHandler(portName: String) : InjectedFn(portName) {
    /**
     * handles a single call from JS; the returned bytes are sent back to JS as the reply
     */
    @Throws(IOException::class)
    protected abstract suspend fun call(argsBytes: ByteArray): ByteArray?

    lateinit var port: PortIntoJSEngine
    override fun attachToPortAndStartService(fnPort: PortIntoJSEngine, scope: CoroutineScope) {
        // A handler binds to one port only; a second attach throws instead of replacing the port
        // that pending calls reply through.
        if (::port.isInitialized) throw Exception("Function has already been attached to $portName port")
        port = fnPort
        // Each call is handled in a separate coroutine to enable processing multiple simultaneous calls,
        // and its result is returned through the port.
        fnPort.connectTo { msg ->
            // on other side of connection
            val req = ProtoBuf.decodeFromByteArray<RequestWithinCallIntoAndroid>(msg)
            // Calls run concurrently and can finish out of order, so the reply carries this id
            // back for JS to match.
            val id = req.id
            val args = req.args

            // calling a new task so that Service.onReceive is not blocked
            scope.launch{
                val reply = try {
                    // A null result is sent as an empty byte array, so a reply's res is never
                    // null.
                    val res: ByteArray? = call(args)
                    ReplyWithinCall(
                        id, res ?: ByteArray(0)
                    )
                } catch (e: RuntimeException) { // reply with the error as JSON
                    // This is io.quateren.RuntimeException, not Kotlin's; its JSON form goes
                    // into err.
                    ReplyWithinCall(
                        id, ByteArray(0), e.toJSON()
                    )
                } catch (e: CancellationException) { // ignore
                    // Must stay ahead of the Throwable catch: a cancelled call sends no reply at
                    // all, rather than an error.
                    return@launch
                } catch (e: Throwable) {
                    // be suspicious if you see this printed many times
                    Log.e(
                        "w3n",
                        "error in processing message in port $portName:\n${e}\n${e.message}:\n${e.stackTraceToString()}"
                    )
                    ReplyWithinCall(
                        id, ByteArray(0), e.message + ":\n" + e.stackTraceToString()
                    )
                }
                // launch instead of async to avoid awaiting result.
                // This allows this function to return and client is not waiting.
                port.sendIntoJS(ProtoBuf.encodeToByteArray(reply))
            }
        }
    }
}
