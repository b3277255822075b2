package io.quateren.jsengine.ops

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class ResultWithStats(
    val isFile: Boolean,
    val isDirectory: Boolean,
    val isSymbolicLink: Boolean,
    val birthtimeMs: Long,
    val mtimeMs: Long,
    val atimeMs: Long,
    val size: Long,
    val blocks: Long,
    val blksize: Long
) {

}
