/*
 * Reads the basic attributes of a file-system item, without following symbolic links, into the
 * serializable StatsPB record of kinds, millisecond times, size and block count.
 */
package io.quateren.jsengine.ops

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.serialization.Serializable

@Serializable
data class StatsPB(
    val isFile: Boolean,
    val isDirectory: Boolean,
    val isSymbolicLink: Boolean,
    val birthtimeMs: Long,
    val mtimeMs: Long,
    val atimeMs: Long,
    val size: Long,
    val blocks: Long,
    val blksize: Long
)

/**
 * Stats of the item at [path] itself, a symbolic link not followed; blocks are counted in [blksize].
 */
fun statPath(path: Path, blksize: Int): StatsPB {
    /**
     * With NOFOLLOW_LINKS a link is described as itself, so isSymbolicLink can be true; a missing
     * path throws an IOException.
     */
    val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    /**
     * blocks rounds size up to whole blocks: size 5000 with blksize 4096 gives (5000 + 4095) /
     * 4096 = 2, and size 0 gives 0.
     */
    return StatsPB(
        isFile = attrs.isRegularFile,
        isDirectory = attrs.isDirectory,
        isSymbolicLink = attrs.isSymbolicLink,
        birthtimeMs = attrs.creationTime().toMillis(),
        mtimeMs = attrs.lastModifiedTime().toMillis(),
        atimeMs = attrs.lastAccessTime().toMillis(),
        size = attrs.size(),
        blocks = (attrs.size() + blksize - 1) / blksize,
        blksize = blksize.toLong(),
    )
}
