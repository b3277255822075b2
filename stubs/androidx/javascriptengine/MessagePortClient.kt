// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

/** Receives the messages that JavaScript posts on its end of a channel. */
fun interface MessagePortClient {
    fun onMessage(message: Message)
}
