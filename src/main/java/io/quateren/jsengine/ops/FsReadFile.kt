package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Return bytes of a file.
 *
 * Input: [getPathFromPathOnlyArgs].
 *
 * Output: direct raw bytes of a file (without any marshaling).
 */
internal class FsReadFile(basePath: Path) : FsOp("fs_readFile", basePath) {
    override fun call(argsBytes: ByteArray): ByteArray? {
        val path = getPathFromPathOnlyArgs(argsBytes)
        try {
            // Reads the whole file into memory; only IOException goes through fsExc, other
            // exceptions propagate unchanged.
            return Files.readAllBytes(path)
        } catch (e: IOException) {
            throw fsExc(e)
        }
    }
}
