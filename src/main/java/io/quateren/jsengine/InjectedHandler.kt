/*
 * Base for Kotlin functions exposed to JS under injectName; call returns text, JSON or byte
 * arrays.
 */
package io.quateren.jsengine

import java.io.IOException

abstract class InjectedHandler(val injectName: String) {
    data class Result(
        val str: String?,
        val json: String?,
        val byteArrays: Array<ByteArray>?,
    )

    @Throws(IOException::class)
    abstract suspend fun call(jsonArgs: String, byteArrays: List<ByteArray>?): Result
}
