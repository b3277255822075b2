// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.mozilla.javascript.Callable
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativePromise
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.typedarrays.NativeArrayBuffer
import org.mozilla.javascript.typedarrays.NativeArrayBufferView

/** One JavaScript environment: a Rhino Context and global scope living on the isolate's own single thread. */
class JavaScriptIsolate internal constructor() : AutoCloseable {
    private val jsThread = Executors.newSingleThreadExecutor { r -> Thread(r, "JavaScriptIsolate").apply { isDaemon = true } }
    private val ports = ConcurrentHashMap<String, MessagePort>()
    private val unfinished = ConcurrentHashMap.newKeySet<ResolvableFuture<String>>()

    @Volatile
    private var closed = false

    // Used only on the JS thread; set up by its first task.
    private lateinit var cx: Context
    private lateinit var scope: ScriptableObject

    init {
        runOnJsThread {
            cx = Context.enter()
            cx.languageVersion = Context.VERSION_ES6
            // Scripts run in Rhino's interpreter at ES6 level, which supports less of modern
            // JavaScript than the V8 engine behind the real sandbox.
            cx.optimizationLevel = -1 // interpreted mode
            scope = cx.initStandardObjects()
            val android = cx.newObject(scope)
            ScriptableObject.putProperty(android, "getNamedMessagePort",
                LambdaFunction(scope, "getNamedMessagePort", 1, Callable { _, _, _, args ->
                    jsPortFor(Context.toString(args.getOrNull(0)))
                }))
            ScriptableObject.putProperty(scope, "android", android)
        }
    }

    /**
     * Evaluates [code] on the isolate thread. The future gets the result as a JS string; a Promise result
     * completes it when settled. JS errors and syntax errors fail it with [EvaluationFailedException].
     */
    fun evaluateJavaScriptAsync(code: String): ListenableFuture<String> {
        val future = ResolvableFuture.create<String>()
        unfinished.add(future)
        future.addListener({ unfinished.remove(future) }, Runnable::run)
        if (!runOnJsThread { evaluate(code, future) }) {
            future.setException(IllegalStateException("JavaScriptIsolate is closed"))
        }
        return future
    }

    /** Creates the channel that JS reaches with `android.getNamedMessagePort(portName)`. */
    fun createMessageChannel(portName: String, executor: Executor, client: MessagePortClient): MessagePort {
        check(!closed) { "JavaScriptIsolate is closed" }
        val port = MessagePort(this, portName, executor, client)
        check(ports.putIfAbsent(portName, port) == null) { "A message channel named '$portName' already exists" }
        return port
    }

    /** Stops the JS thread; unfinished and later evaluations fail with IllegalStateException. */
    override fun close() {
        closed = true
        jsThread.shutdownNow()
        // Here pending evaluations fail with IllegalStateException, whereas the real isolate
        // rejects them with IsolateTerminatedException.
        unfinished.forEach { it.setException(IllegalStateException("JavaScriptIsolate is closed")) }
    }

    internal fun deliverLater(port: MessagePort, message: Message) {
        runOnJsThread {
            port.pending.addLast(message)
            afterJsRan()
        }
    }

    private fun runOnJsThread(task: () -> Unit): Boolean {
        if (closed) return false
        return try {
            jsThread.execute { if (!closed) task() }
            true
        } catch (e: RejectedExecutionException) {
            false
        }
    }

    private fun evaluate(code: String, future: ResolvableFuture<String>) {
        try {
            val result = cx.evaluateString(scope, code, "<eval>", 1, null)
            if (result is NativePromise) {
                val onFulfilled = LambdaFunction(scope, 1, Callable { _, _, _, args ->
                    future.set(Context.toString(args.getOrNull(0)))
                    Undefined.instance
                })
                val onRejected = LambdaFunction(scope, 1, Callable { _, _, _, args ->
                    future.setException(EvaluationFailedException(Context.toString(args.getOrNull(0))))
                    Undefined.instance
                })
                ScriptableObject.callMethod(cx, result, "then", arrayOf(onFulfilled, onRejected))
            } else {
                future.set(Context.toString(result))
            }
        } catch (e: RhinoException) {
            future.setException(EvaluationFailedException(e.details()))
        } catch (e: Exception) {
            future.setException(e)
        }
        afterJsRan()
    }

    /** Runs pending Promise jobs, then hands waiting messages to ports whose `onmessage` is set, one at a time. */
    private fun afterJsRan() {
        while (true) {
            cx.processMicrotasks()
            val port = ports.values.firstOrNull { p ->
                !p.closed && p.pending.isNotEmpty() && p.jsPort?.let { ScriptableObject.getProperty(it, "onmessage") } is Function
            } ?: return
            val jsPort = port.jsPort!!
            val handler = ScriptableObject.getProperty(jsPort, "onmessage") as Function
            val event = cx.newObject(scope)
            ScriptableObject.putProperty(event, "data", toJs(port.pending.removeFirst()))
            try {
                handler.call(cx, scope, jsPort, arrayOf(event))
            } catch (e: RhinoException) {
                System.err.println("JavaScriptIsolate: onmessage of port '${port.name}' threw: ${e.details()}")
            }
        }
    }

    /** The JS object for the port of that name, made once on first request. */
    private fun jsPortFor(name: String): Scriptable {
        val port = ports[name] ?: throw ScriptRuntime.typeError("No message channel named '$name'")
        port.jsPort?.let { return it }
        val obj = cx.newObject(scope)
        ScriptableObject.putProperty(obj, "postMessage", LambdaFunction(scope, "postMessage", 1, Callable { _, _, _, args ->
            port.receiveFromJs(toMessage(args.getOrNull(0)))
            Undefined.instance
        }))
        ScriptableObject.putProperty(obj, "onmessage", null)
        port.jsPort = obj
        return obj
    }

    private fun toMessage(data: Any?): Message = when (data) {
        is NativeArrayBuffer -> Message.createArrayBufferMessage(data.buffer.copyOf(data.length))
        is NativeArrayBufferView ->
            Message.createArrayBufferMessage(data.buffer.buffer.copyOfRange(data.byteOffset, data.byteOffset + data.byteLength))
        is CharSequence -> Message.createStringMessage(data.toString())
        else -> throw ScriptRuntime.typeError("postMessage expects an ArrayBuffer, a typed array or a string")
    }

    private fun toJs(message: Message): Any =
        if (message.type == Message.TYPE_STRING) {
            message.string
        } else {
            val bytes = message.arrayBuffer
            val buffer = cx.newObject(scope, "ArrayBuffer", arrayOf<Any>(bytes.size)) as NativeArrayBuffer
            bytes.copyInto(buffer.buffer)
            buffer
        }
}
