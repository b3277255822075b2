/*
 * Lists the immediate entries of a directory for the fs_readdir op. It returns their bare names,
 * encoded as a protobuf string list.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.CommonProtoBufs
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Read directory entries.
 *
 * Input: [getPathFromPathOnlyArgs].
 *
 * Output: [CommonProtoBufs.StringListValue].
 */
internal class FsReaddir(basePath: Path) : FsOp("fs_readdir", basePath) {
    override fun call(argsBytes: ByteArray): ByteArray? {
        val path = getPathFromPathOnlyArgs(argsBytes)
        try {
            // Entries come back in the file system's own order, unsorted. Mapping each entry to
            // its name drops the directory prefix, so dir/b.txt is sent as b.txt. An empty
            // directory yields an empty list.
            return ProtoBuf.encodeToByteArray(CommonProtoBufs.StringListValue(path.listDirectoryEntries().map { it.name }))
        } catch (e: IOException) {
            // Only IOException is passed to fsExc. Other exceptions propagate unchanged.
            throw fsExc(e)
        }
    }
}
