/*
 * Holds a function name with optional JSON and binary arguments.
 */
package io.quateren.jsengine

data class CallData(val fnName: String, val jsonArgs: String?, val byteArrays: List<ByteArray>?)
