/*
 * Returns protobuf-encoded stat data for the path behind a descriptor, using the table's blksize.
 * Lookup and I/O failures are rethrown through fsExc.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class FhStat(descriptors: FileDescriptors) : FhOp("fh_stat", descriptors) {

	override fun call(argsBytes: ByteArray): ByteArray? {
		try {
			val fh = parseFdOnlyArgs(argsBytes)!!
			return ProtoBuf.encodeToByteArray(statPath(fh.path, descriptors.blksize))
		} catch (e: IOException) {
			throw fsExc(e)
		}
	}
}
