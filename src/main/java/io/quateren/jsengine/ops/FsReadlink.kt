/*
 * Reads the target of a symbolic link for the fs_readlink op and returns it as a protobuf string
 * value.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.CommonProtoBufs
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FsReadlink(basePath: Path) : FsOp("fs_readlink", basePath) {
    /**
     * Output: [CommonProtoBufs.StringValue].
     */
    override fun call(argsBytes: ByteArray): ByteArray? {
        val path = getPathFromPathOnlyArgs(argsBytes)
        try {
            // The target is returned as stored, so a relative target stays relative. A path that
            // is not a link raises NotLinkException, an IOException.
            return ProtoBuf.encodeToByteArray(CommonProtoBufs.StringValue(Files.readSymbolicLink(path).toString()))
        } catch (e: IOException) {
            throw fsExc(e)
        }
    }
}
