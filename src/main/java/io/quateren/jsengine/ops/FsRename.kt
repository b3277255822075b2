/*
 * Moves a file or directory for the fs_rename op, taking both paths from a protobuf message and
 * returning null.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FsRename(basePath: Path) : FsOp("fs_rename", basePath) {
    /**
     * Input: [RenameArgs].
     *
     * Output: NULL.
     */
    override fun call(argsBytes: ByteArray): ByteArray? {
        val args = ProtoBuf.decodeFromByteArray<RenameArgs>(argsBytes)
        val newPath = getPath(args.newPath)
        val oldPath = getPath(args.oldPath)
        try {
            // With no copy options, an existing target throws FileAlreadyExistsException, which
            // fsExc then converts.
            Files.move(oldPath, newPath)
        } catch (e: IOException) {
            throw fsExc(e)
        }
        return null
    }

    /**
     * Protobuf field numbers follow declaration order: oldPath is 1, newPath is 2.
     */
    @Serializable
    data class RenameArgs(val oldPath: String, val newPath: String)
}
