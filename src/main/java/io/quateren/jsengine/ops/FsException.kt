/*
 * Defines the exception that file ops throw and maps Java and Kotlin I/O exceptions onto
 * FsExcCodes names; ops catch IOException and rethrow fsExc(e).
 */
package io.quateren.jsengine.ops

import io.quateren.RuntimeException
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException

class FsException(val excCode: String) : RuntimeException() {
    override fun toJSON(): String {
        // Built by string template, so type is always file and path always empty.
        return """{ "runtimeException": true, "type": "file", "code": "$excCode", "path": "" }"""
    }
}

fun fsExc(code: String): FsException = FsException(code)

/**
 * The [FsExcCodes] name for the failure, from both java.nio.file and kotlin.io kinds; else EIO.
 */
fun fsExc(e: IOException): FsException = fsExc(
    when (e) {
        is NoSuchFileException, is kotlin.io.NoSuchFileException, is FileNotFoundException -> FsExcCodes.ENOENT
        is FileAlreadyExistsException, is kotlin.io.FileAlreadyExistsException -> FsExcCodes.EEXIST
        is DirectoryNotEmptyException -> FsExcCodes.ENOTEMPTY
        is NotDirectoryException -> FsExcCodes.ENOTDIR
        is AccessDeniedException, is kotlin.io.AccessDeniedException -> FsExcCodes.EPERM
        else -> FsExcCodes.EIO
    }
)

/**
 * JvmName stops this extension clashing with fsExc(IOException), since both compile to a static
 * method taking one IOException.
 */
@JvmName("fsExcOf")
fun IOException.fsExc(): FsException = fsExc(this)
