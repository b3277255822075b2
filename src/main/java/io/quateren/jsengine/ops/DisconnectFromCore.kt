package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedSyncHandler

/**
 * Disconnects from Core by invoking [fn].
 *
 * @property fn Callback invoked to disconnect.
 */
class DisconnectFromCore(private val fn: () -> Unit) : InjectedSyncHandler("ipc_disconnectFromCore") {

    /**
     * Invokes the disconnect callback and returns no payload.
     */
    override fun call(argsBytes: ByteArray): ByteArray? {
        // argsBytes is ignored because this call takes no arguments.
        fn()

        return null
    }

}
