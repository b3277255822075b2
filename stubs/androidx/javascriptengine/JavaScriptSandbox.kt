// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

/** The sandbox: here just a factory and owner of isolates, each running its own Rhino engine. */
class JavaScriptSandbox private constructor() : AutoCloseable {
    private val isolates = mutableListOf<JavaScriptIsolate>()
    private var closed = false

    @Synchronized
    fun createIsolate(): JavaScriptIsolate {
        check(!closed) { "JavaScriptSandbox is closed" }
        return JavaScriptIsolate().also { isolates.add(it) }
    }

    @Synchronized
    override fun close() {
        closed = true
        isolates.forEach { it.close() }
        isolates.clear()
    }

    companion object {
        /** Returns an already-completed future: there is no service to connect to. */
        @JvmStatic
        fun createConnectedInstanceAsync(context: Context): ListenableFuture<JavaScriptSandbox> =
            ResolvableFuture.create<JavaScriptSandbox>().apply { set(JavaScriptSandbox()) }
    }
}
