package io.quateren.jsengine.ops

import java.nio.file.Path

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * not yet implemented.
 */
class FsCopyFile(basePath: Path) : FsOp("fs_copyFile", basePath) {

    /**
     * Protobuf field numbers follow declaration order: src 1, dst 2, overwrite 3.
     */
    @Serializable
    data class CopyFileArgs(val src: String, val dst: String, val overwrite: Boolean)

    override fun call(argsBytes: ByteArray): ByteArray? {
        val (src, dst, overwrite) = ProtoBuf.decodeFromByteArray<CopyFileArgs>(argsBytes)
        TODO("Not yet implemented")
    }
}
