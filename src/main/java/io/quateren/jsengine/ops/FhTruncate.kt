/*
 * Decodes a protobuf-encoded descriptor number and length, then resizes that descriptor's
 * RandomAccessFile to the length and returns null.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FhTruncate(descriptors: FileDescriptors) : FhOp("fh_truncate", descriptors) {
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class FdTruncateArgs(val fd: Int, val len: Long)

    override fun call(argsBytes: ByteArray): ByteArray? {
        val (fd, len) = ProtoBuf.decodeFromByteArray<FdTruncateArgs>(argsBytes)
        try {
            // RandomAccessFile.setLength shrinks or extends the file; with len 0 it empties it,
            // and a file pointer past the new end moves back to it.
            getWritable(fd).file.setLength(len)
        } catch (e: IOException) {
            // An IOException from the lookup or the resize leaves as whatever fsExc builds from
            // it.
            throw fsExc(e)
        }
        return null
    }
}
