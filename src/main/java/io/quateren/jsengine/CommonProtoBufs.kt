/*
 * Nests single-field kotlinx-serializable wrappers for an int, a string, a string array, a string
 * list and a boolean.
 */
package io.quateren.jsengine

import kotlinx.serialization.Serializable

abstract class CommonProtoBufs {

    @Serializable
    data class IntValue(
        val value: Int,
    )

    @Serializable
    data class StringValue(
        val value: String,
    )

    /**
     * The generated equals and hashCode compare this array by reference, unlike the list in
     * StringListValue.
     */
    @Serializable
    data class StringArrayValue(
        val values: Array<String>,
    )

    @Serializable
    data class StringListValue(
        val values: List<String>,
    )

    @Serializable
    data class BooleanValue(
        val value: Boolean,
    )


}
