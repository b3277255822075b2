/*
 * Hands out integer descriptors for opened files and keeps a concurrent map from descriptor number
 * to FileHandler, which callers look up by number. Numbers come from an atomic counter, so
 * concurrent opens draw distinct values.
 */
package io.quateren.jsengine.ops

import android.os.StatFs
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class FileDescriptors(basePath: Path) {
    /**
     * Block size of the filesystem holding basePath, narrowed to Int.
     */
    val blksize = StatFs(basePath.toString()).blockSizeLong.toInt()
    private val fhs = ConcurrentHashMap<Int, FileHandler>()
    private var fdCount = AtomicInteger(0)

    fun openNew(
        path: Path,
        opts: OpenOpts,
    ): Int {
        // skip descriptor numbers that are still taken
        var newFd = fdCount.addAndGet(1)
        // The loop only skips numbers that are still present in the map.
        while (fhs.get(newFd) != null) {
            newFd = fdCount.addAndGet(1)
        }
        val handler = FileHandler(newFd, path, opts)
        fhs[handler.fd] = handler
        return handler.fd
    }

    fun find(fd: Int): FileHandler? {
        return fhs[fd]
    }

    fun remove(fh: FileHandler) {
        // The handler is removed only if the map holds this same object, so a stale handler cannot
        // evict a different handler registered under its number.
        if (fhs[fh.fd] == fh) {
            fhs.remove(fh.fd)
        }
    }
}
