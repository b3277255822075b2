/*
 * Answers fs_stat by resolving the argument path and returning its stats protobuf-encoded, with
 * I/O failures converted through fsExc.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Path

import kotlinx.serialization.protobuf.ProtoBuf

class FsStat(basePath: Path) : FsOp("fs_stat", basePath) {
    override fun call(argsBytes: ByteArray): ByteArray? {
        try {
            // toRealPath follows symlinks and fails on missing paths.
            return ProtoBuf.encodeToByteArray(
                StatsPB.serializer(),
                statPath(getPathFromPathOnlyArgs(argsBytes).toRealPath(), blksize)
            )
        } catch (e: IOException) {
            throw fsExc(e)
        }
    }
}
