/*
 * Serializable call description that carries the number of binary arguments instead of their
 * bytes.
 */
package io.quateren.jsengine

import kotlinx.serialization.Serializable

@Serializable
data class CallDataWithArgsJSON(val fnName: String, val jsonArgs: String?, val binArgsCount: Int)
