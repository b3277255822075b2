package io.quateren.jsengine.ops

import java.io.IOException

/**
 * Closes an opened descriptor and removes it from the runtime registry.
 */
class FhClose(descriptors: FileDescriptors) : FhOp("fh_close", descriptors) {

    /**
     * Parses a close request, removes its descriptor, and closes the file.
     */
    @Throws(IOException::class)
    override fun call(argsBytes: ByteArray): ByteArray? {
        // A null result means nothing to close, and the call still returns null.
        val fh = parseFdOnlyArgs(argsBytes, false)
        if (fh != null) {
            // Removing before closing keeps the descriptor out of the registry even if close
            // throws.
            descriptors.remove(fh)
            fh.file.close()
        }

        return null
    }

}
