/*
 * Base for injected synchronous handlers that act on an open file descriptor. It decodes protobuf
 * arguments, looks up the FileHandler in the shared FileDescriptors table and checks read or write
 * permission. Subclasses call these helpers inside call. A lookup failure surfaces as
 * NoSuchFileException and a permission failure as AccessDeniedException; both are IOException
 * subclasses.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedSyncHandler
import java.nio.file.AccessDeniedException
import java.nio.file.NoSuchFileException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

abstract class FhOp(
    injectName: String,
    protected val descriptors: FileDescriptors,
) : InjectedSyncHandler(injectName) {

    @Serializable
    data class FdArgs(
        val fd: Int,
    )

    @Throws(NoSuchFileException::class)
    protected fun parseFdOnlyArgs(argsBytes: ByteArray, throwIfMissing: Boolean = true): FileHandler? {
        val args = ProtoBuf.decodeFromByteArray<FdArgs>(argsBytes)
        val handler: FileHandler? = descriptors.find(args.fd)
        /**
         * When throwIfMissing is false, an unknown fd returns null instead of throwing.
         */
        if (throwIfMissing) {
            handler ?: throw NoSuchFileException("")
        }
        return handler
    }

    @Throws(NoSuchFileException::class)
    protected fun getFH(fd: Int): FileHandler {
        return descriptors.find(fd) ?: throw NoSuchFileException("")
    }

    @Throws(AccessDeniedException::class, NoSuchFileException::class)
    protected fun getReadable(fd: Int): FileHandler {
        return getFH(fd).also {
            // The lookup runs first, so an unknown fd reports NoSuchFileException before any
            // permission error.
            if (!it.opts.isReadable) throw AccessDeniedException("")
        }
    }

    @Throws(AccessDeniedException::class, NoSuchFileException::class)
    protected fun getWritable(fd: Int): FileHandler {
        return getFH(fd).also {
            if (!it.opts.isWritable) throw AccessDeniedException("")
        }
    }
}
