/*
 * Handles the fs_copyFile op by decoding protobuf arguments, passing both path strings through
 * getPath and copying with Files.copy; it returns no result.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Copies src to dst, replacing dst only when overwrite is true.
 */
class FsCopyFile(basePath: Path) : FsOp("fs_copyFile", basePath) {

    @Serializable
    data class CopyFileArgs(val src: String, val dst: String, val overwrite: Boolean)

    override fun call(argsBytes: ByteArray): ByteArray? {
        /**
         * Decoding sits outside the try, so only I/O failures from the copy become FsException.
         */
        val (src, dst, overwrite) = ProtoBuf.decodeFromByteArray<CopyFileArgs>(argsBytes)
        /**
         * With the empty array, an existing dst makes Files.copy throw FileAlreadyExistsException,
         * which fsExc reports as EEXIST.
         */
        val options = if (overwrite) arrayOf(StandardCopyOption.REPLACE_EXISTING) else arrayOf()
        try {
            Files.copy(getPath(src), getPath(dst), *options)
        } catch (e: IOException) {
            throw fsExc(e)
        }
        return null
    }
}
