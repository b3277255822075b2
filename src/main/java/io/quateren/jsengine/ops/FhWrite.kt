/*
 * Decodes a protobuf-encoded descriptor number, optional position and byte chunk, then writes the
 * chunk into that descriptor's file and returns null.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FhWrite(descriptors: FileDescriptors) : FhOp("fh_write", descriptors) {
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class WriteAtFdPosArgs(
        val fd: Int,
        val writePos: Long?,
        val chunk: ByteArray,
    )

    override fun call(argsBytes: ByteArray): ByteArray? {
        val (fd, writeAt, chunk) = ProtoBuf.decodeFromByteArray<WriteAtFdPosArgs>(argsBytes)
        try {
            val fh = getWritable(fd)
            // With writePos null the write starts where earlier calls left the file pointer;
            // otherwise it seeks first, so writePos 10 with a 4-byte chunk fills bytes 10 to 13
            // and leaves the pointer at 14.
            writeAt?.let { fh.file.seek(it) }
            fh.file.write(chunk)
        } catch (e: IOException) {
            throw fsExc(e)
        }
        return null
    }
}
