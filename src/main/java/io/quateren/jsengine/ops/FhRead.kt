/*
 * Reads up to len bytes from a readable descriptor. When readPos is given it seeks there first;
 * when readPos is null it continues from the current file pointer.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class FhRead(descriptors: FileDescriptors) : FhOp("fh_read", descriptors) {

	@Serializable
	data class ReadFdPosArg(
		val fd: Int,
		val readPos: Long?,
		val len: Int,
	)

	override fun call(argsBytes: ByteArray): ByteArray? {
		val (fd, readPos, len) = ProtoBuf.decodeFromByteArray<ReadFdPosArg>(argsBytes)
		try {
			val fh = getReadable(fd)
			if (readPos != null) {
				fh.file.seek(readPos)
			}
			val remaining = (fh.file.length() - fh.file.filePointer).coerceAtLeast(0L)
			// Only a positive len at end of file is an error; len 0 returns an empty array.
			if (len > 0 && remaining == 0L) {
				throw fsExc(FsExcCodes.EEOF)
			}
			// The buffer size is len clamped to the remaining bytes. For example, len 100 with 30
			// remaining allocates 30 bytes.
			val resBytes = ByteArray(len.toLong().coerceIn(0L, remaining).toInt())
			val n: Int = fh.file.read(resBytes)
			if (n < 0) {
				throw fsExc(FsExcCodes.EEOF)
			} else {
				return if (len == n) resBytes else resBytes.sliceArray(0 until n)
			}
		} catch (e: IOException) {
			throw fsExc(e)
		}
	}
}
