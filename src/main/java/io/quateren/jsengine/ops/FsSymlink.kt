/*
 * Creates a symbolic link for fs_symlink from protobuf-decoded link and target paths, converts I/O
 * failures through fsExc, and returns no payload.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf

class FsSymlink(
    basePath: Path
) : FsOp("fs_symlink", basePath) {

    @Serializable
    data class SymLinkCreateArgs(
        val path: String,
        val target: String
    )

    override fun call(argsBytes: ByteArray): ByteArray? {
        val args = ProtoBuf.decodeFromByteArray(SymLinkCreateArgs.serializer(), argsBytes)
        try {
            // The first argument is the new link and the second is its target; an existing link
            // path raises FileAlreadyExistsException.
            Files.createSymbolicLink(getPath(args.path), getPath(args.target))
        } catch (e: IOException) {
            throw fsExc(e)
        }
        return null
    }
}
