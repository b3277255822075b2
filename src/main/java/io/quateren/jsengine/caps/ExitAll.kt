/*
 * Runs the supplied callback, ignores its arguments and returns no result bytes.
 */
package io.quateren.jsengine.caps

import io.quateren.jsengine.InjectedSyncHandler

class ExitAll(private val fn: () -> Unit) : InjectedSyncHandler("ui_exitAll") {
    override fun call(argsBytes: ByteArray): ByteArray? {
        fn()
        return null
    }
}
