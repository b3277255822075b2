/*
 * Deletes the file named by a path-only argument message, resolved against the base path.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class FsUnlink(basePath: Path) : FsOp(injectName = "fs_unlink", basePath = basePath) {

    override fun call(argsBytes: ByteArray): ByteArray? {
        val path = getPathFromPathOnlyArgs(argsBytes)
        try {
            Files.delete(path)
        } catch (ex: IOException) {
            // Failures such as a missing file come through fsExc.
            throw ex.fsExc()
        }
        return null
    }
}
