/*
 * Only checks that the descriptor exists and returns no data; an unknown fd is rethrown through
 * fsExc.
 */
package io.quateren.jsengine.ops

import java.io.IOException

internal class FhSync(descriptors: FileDescriptors) : FhOp("fh_sync", descriptors) {

	override fun call(argsBytes: ByteArray): ByteArray? {
		try {
			parseFdOnlyArgs(argsBytes)!!
			return null
		} catch (e: IOException) {
			throw fsExc(e)
		}
	}
}
