package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Creates a new directory with the name given by path.
 *
 * When recursive is `true`, intermediate directories are created as well.
 */
class FsMkdir(basePath: Path) : FsOp("fs_mkdir", basePath) {
    override fun call(argsBytes: ByteArray): ByteArray? {

        // Decoding and path resolution run outside the try, so only errors from directory creation
        // go through fsExc.
        val (path, recursive) = ProtoBuf.decodeFromByteArray<FsOp.DirRecursiveArgs>(argsBytes)

        val p = getPath(path)

        try {

            // createDirectories also succeeds if the directory already exists; createDirectory
            // fails if it exists or its parent is missing.
            if (recursive)
                Files.createDirectories(p)
            else
                Files.createDirectory(p)

        } catch (e: IOException) {
            throw fsExc(e)
        }

        return null
    }
}
