package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Appends data to a file, creating the file if it does not yet exist.
 *
 * I/O errors are converted with [fsExc].
 */
class FsAppendFile(basePath: Path) : FsOp("fs_appendFile", basePath) {

    /**
     * Field order sets the protobuf field numbers (path 1, chunk 2), so reordering breaks decoding
     * of existing callers.
     */
    @Serializable
    data class AppendFileArgs(val path: String, val chunk: ByteArray)

    override fun call(argsBytes: ByteArray): ByteArray? {
        try {

            val (path, chunk) = ProtoBuf.decodeFromByteArray<AppendFileArgs>(argsBytes)

            val p = getPath(path)

            // APPEND keeps existing content, CREATE makes a missing file, and SYNC returns only
            // after content and metadata reach storage.
            Files.write(p, chunk,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.SYNC
            )

            return null

        } catch (e: IOException) {
            throw fsExc(e)
        }
    }
}
