/*
 * Serializable pair of a nullable result and a nullable exception code string.
 */
package io.quateren.jsengine.ops

import kotlinx.serialization.Serializable

@Serializable
data class OpReturn<T>(val res: T?, val excCode: String?) {

}
