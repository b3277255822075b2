/*
 * Opens one file for a descriptor, creating a missing file or refusing an existing one according
 * to the OpenOpts flags, then wraps it in a RandomAccessFile.
 */
package io.quateren.jsengine.ops

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.FileAlreadyExistsException

class FileHandler(
    val fd: Int,
    val path: Path,
    val opts: OpenOpts,
) {
    var file: RandomAccessFile

    init {
        // Creation and the exclusive check only happen for writable opens.
        if (opts.isWritable) {
            if (Files.exists(path)) {
                if (opts.exclusiveWrite) {
                    throw FileAlreadyExistsException(path.toFile())
                }
            } else {
                Files.createFile(path)
            }
        }
        file = RandomAccessFile(path.toFile(), opts.asMode())
        // Truncation runs after opening, so it applies whether or not the file already existed.
        if (opts.truncateExisting) {
            file.setLength(0)
        }
    }
}
