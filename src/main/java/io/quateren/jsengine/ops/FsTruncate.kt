/*
 * Sets a file under the base path to a requested byte length, taking protobuf-encoded path and
 * length and returning nothing.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Path

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FsTruncate(basePath: Path) : FsOp(injectName = "fs_truncate", basePath = basePath) {

    override fun call(argsBytes: ByteArray): ByteArray? {
        val (pathStr, len) = ProtoBuf.decodeFromByteArray<TruncateFileArgs>(argsBytes)
        try {
            // Mode "rw" creates the file if missing, and setLength cuts or grows it; use closes
            // the handle even on failure.
            RandomAccessFile(getPath(pathStr).toFile(), "rw").use { randFile ->
                randFile.setLength(len)
            }
        } catch (ex: IOException) {
            throw ex.fsExc()
        }
        return null
    }

    @Serializable
    data class TruncateFileArgs(val path: String, val len: Long)
}
