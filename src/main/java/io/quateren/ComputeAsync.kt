package io.quateren

import java.util.concurrent.Executor
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until [block] has run on [executor], returning its value or throwing its error.
 */
suspend fun <T> computeAsync(executor: Executor, block: () -> T): T =
    suspendCancellableCoroutine { cont ->
        executor.execute { cont.resumeWith(runCatching(block)) }
    }
