/*
 * Converts Node file-open flag strings into pairs of read and write StandardOpenOption sets, where
 * a null set means that direction is not allowed. OpenOpts derives its checks from which set is
 * non-null and what the write set holds, and asMode reduces them to a mode string.
 */
package io.quateren.jsengine.ops

import java.nio.file.StandardOpenOption

data class OpenOpts
@JvmOverloads
constructor(
    val read: Set<StandardOpenOption>?,
    val write: Set<StandardOpenOption>?,
) {
    val isWritable: Boolean
        get() = write != null

    val isReadable: Boolean
        get() = read != null

    // Only the "x" flags produce a write set holding CREATE_NEW, so only they make this true.
    val exclusiveWrite: Boolean
        get() = write?.contains(StandardOpenOption.CREATE_NEW) ?: false

    val truncateExisting: Boolean
        get() = write?.contains(StandardOpenOption.TRUNCATE_EXISTING) ?: false

    // The mode depends only on write: "rs+" yields "rws", "w" yields "rw" although read is null,
    // and the append flags also yield "rw".
    fun asMode() : String {
        if (isWritable) {
            if (write!!.contains(StandardOpenOption.SYNC)) {
                return "rws"
            }
            return "rw"
        }
        return "r"
    }
}

/**
 * The [OpenOpts] for Node's file flags; a flag outside them is refused.
 */
fun openOptsFromNodeFlag(flag: String): OpenOpts {
    val read = setOf(StandardOpenOption.READ)
    // The "+" flags reuse these write sets and only add the read set.
    val create = setOf(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    val createNew = setOf(StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)
    val append = setOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE)
    val appendNew = setOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE_NEW)
    return when (flag) {
        "r" -> OpenOpts(read, null)
        "r+" -> OpenOpts(read, setOf(StandardOpenOption.WRITE))
        "rs+" -> OpenOpts(read, setOf(StandardOpenOption.WRITE, StandardOpenOption.SYNC))
        "w" -> OpenOpts(null, create)
        "wx" -> OpenOpts(null, createNew)
        "w+" -> OpenOpts(read, create)
        "wx+" -> OpenOpts(read, createNew)
        "a" -> OpenOpts(null, append)
        "ax" -> OpenOpts(null, appendNew)
        "a+" -> OpenOpts(read, append)
        "ax+" -> OpenOpts(read, appendNew)
        else -> throw IllegalArgumentException("Unknown file open flag $flag")
    }
}
