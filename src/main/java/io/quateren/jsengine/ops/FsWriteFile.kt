/*
 * Writes a byte payload to a file under the base path, choosing open options from a flag string in
 * the protobuf-encoded arguments, and returns nothing.
 */
package io.quateren.jsengine.ops

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class FsWriteFile(basePath: Path) : FsOp(injectName = "fs_writeFile", basePath = basePath) {

    @Serializable
    data class WriteFileArgs(val path: String, val writeFlag: String, val content: ByteArray)

    override fun call(argsBytes: ByteArray): ByteArray? {
        val (pathStr, nodeFlag, content) = ProtoBuf.decodeFromByteArray<WriteFileArgs>(argsBytes)
        val path = getPath(pathStr)
        val openOpts = openOptsFromNodeFlag(nodeFlag)
        /**
         * A flag that gives no write options is rejected with EPERM before the file is touched.
         */
        val openOptions = openOpts.write
            ?: throw fsExc(FsExcCodes.EPERM)
        try {
            Files.write(path, content, *openOptions.toTypedArray())
        } catch (ex: IOException) {
            // I/O failures are rethrown through fsExc rather than as raw IOExceptions.
            throw ex.fsExc()
        }
        return null
    }
}
