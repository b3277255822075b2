package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedAsyncHandler
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Suspends runtime execution for a caller-defined delay period.
 */
class DelayFn : InjectedAsyncHandler("delay") {

    /**
     * Delays for the number of milliseconds encoded in the payload.
     */
    override suspend fun call(argsBytes: ByteArray): ByteArray? {
        // delay suspends without blocking the thread; zero or negative millis return at once, and
        // cancelling the coroutine ends the wait early.
        ProtoBuf.decodeFromByteArray<MillisArgs>(argsBytes).apply { delay(millis) }
        return null
    }

    /** Payload containing the delay duration in milliseconds. */
    @Serializable
    private data class MillisArgs(val millis: Long)

}
