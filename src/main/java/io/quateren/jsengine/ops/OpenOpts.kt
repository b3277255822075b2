package io.quateren.jsengine.ops

import java.nio.file.StandardOpenOption

data class OpenOpts
@JvmOverloads
constructor(
    val read: Set<StandardOpenOption>?,
    val write: Set<StandardOpenOption>?,
) {
    // A null set disables that direction, but an empty set still enables it.
    val isWritable: Boolean
        get() = write != null

    val isReadable: Boolean
        get() = read != null

    val exclusiveWrite: Boolean
        get() = write?.contains(StandardOpenOption.CREATE_NEW) ?: false

    val truncateExisting: Boolean
        get() = write?.contains(StandardOpenOption.TRUNCATE_EXISTING) ?: false

    // SYNC among the write options gives "rws". The read options never affect the mode.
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
