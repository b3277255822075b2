/*
 * Deletes a path for the fs_rmdir op, either the whole tree or a single entry depending on a
 * protobuf-decoded flag, and converts I/O failures through fsExc.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf

@Suppress("EXPERIMENTAL_API_USAGE")
class FsRmdir(
    basePath: Path
) : FsOp("fs_rmdir", basePath) {

    @Serializable
    data class OpCallArgs(
        val path: String,
        val recursive: Boolean
    )

    @OptIn(ExperimentalPathApi::class)
    override fun call(argsBytes: ByteArray): ByteArray? {
        /**
         * Destructured by position, so DirRecursiveArgs must list the path before the flag.
         */
        val (path, recursive) = ProtoBuf.decodeFromByteArray(FsOp.DirRecursiveArgs.serializer(), argsBytes)
        val targetPath = getPath(path)
        try {
            if (recursive) {
                targetPath.deleteRecursively()
            } else {
                // Throws DirectoryNotEmptyException, an IOException, if the directory still has
                // entries.
                Files.delete(targetPath)
            }
        } catch (e: IOException) {
            throw fsExc(e)
        }
        return null
    }
}
