package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Path

import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Retrieves information about a file system item and stores it in a [StatsPB] value object.
 */
class FsLStat(basePath: Path) : FsOp("fs_lstat", basePath) {

    /**
     * Unlike append and mkdir, this op returns a payload: the protobuf-encoded stat record.
     */
    override fun call(argsBytes: ByteArray): ByteArray? {

        try {

            val path = getPathFromPathOnlyArgs(argsBytes)

            val statPB = statPath(path, blksize)

            return ProtoBuf.encodeToByteArray(statPB)

        } catch (e: IOException) {
            throw fsExc(e)
        }
    }
}
