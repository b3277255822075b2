/*
 * Test harness that creates CoreRunnerService through Robolectric, waits for its core isolate, and
 * drives the core's handler ports from JS inside that isolate. call wraps the args in a
 * RequestWithinCallIntoAndroid with id 7, posts it from a JS promise and decodes the hex reply.
 * raw, ok and the typed call add encoding and an error check on top of it. Initializers run in
 * declaration order: service, then isolate, then the init block that defines hex.
 */
package io.quateren

import androidx.javascriptengine.JavaScriptIsolate
import io.quateren.jsengine.InjectedFn.ReplyWithinCall
import io.quateren.jsengine.InjectedFn.RequestWithinCallIntoAndroid
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.robolectric.Robolectric

/** Starts the core runner as Android would and calls its handlers from JS in its isolate. */
class CoreHarness {
    val service: CoreRunnerService = Robolectric.buildService(CoreRunnerService::class.java).create().get()
    /**
     * Blocks the test thread until core completes; withTimeout fails construction if startup takes
     * longer than 10 seconds.
     */
    val isolate: JavaScriptIsolate = runBlocking { withTimeout(10_000) { service.core.await() } }

    fun eval(js: String, isolate: JavaScriptIsolate = this.isolate): String =
        isolate.evaluateJavaScriptAsync(js).get(20, TimeUnit.SECONDS)

    /** Sends a call over the port from JS and gives the reply that JS got. */
    fun call(port: String, args: ByteArray): ReplyWithinCall {
        val msg = ProtoBuf.encodeToByteArray(RequestWithinCallIntoAndroid(7, args))
        // Bytes go into JS as a Uint8Array literal, with signed bytes masked to 0..255, and come
        // back hex-encoded because evaluation returns a string.
        val reply = eval(
            """new Promise(function (resolve) {
                 var p = android.getNamedMessagePort('$port');
                 p.onmessage = function (e) { resolve(hex(e.data)); };
                 p.postMessage(new Uint8Array([${msg.joinToString(",") { (it.toInt() and 0xff).toString() }}]));
               })"""
        )
        // Checking id 7 ties this reply to the request sent above.
        return ProtoBuf.decodeFromByteArray<ReplyWithinCall>(unhex(reply)).also { check(it.id == 7) }
    }

    /** [call] with [args] encoded. */
    inline fun <reified A> raw(port: String, args: A): ReplyWithinCall = call(port, ProtoBuf.encodeToByteArray(args))

    /** The reply's bytes to [raw]; an err fails. */
    inline fun <reified A> ok(port: String, args: A): ByteArray =
        raw(port, args).also { check(it.err == null) { it.err!! } }.res

    /**
     * Decodes the reply of a call that ok has already checked for an err.
     */
    inline fun <reified A, reified R> call(port: String, args: A): R = ProtoBuf.decodeFromByteArray<R>(ok(port, args))

    /**
     * Calls onDestroy directly, which closes the ports and the sandbox and cancels the scope.
     */
    fun close() = service.onDestroy()

    /**
     * Runs after service and isolate are set; call depends on hex being defined in the isolate.
     */
    init {
        eval("function hex(buf) { return Array.prototype.map.call(new Uint8Array(buf), function (b) { return ('0' + b.toString(16)).slice(-2); }).join(''); }")
    }

    companion object {
        /**
         * Reads two hex digits per byte; for example, "0aff" gives 10 and -1.
         */
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
