package io.quateren.jsengine.ops

/**
 * POSIX-style file system operations' error codes.
 */
internal interface FsExcCodes {

    /**
     * Each value equals its constant's name. ENOTFILE and EEOF are not POSIX errno names.
     */
    companion object {

        const val EBUSY = "EBUSY" // Resource busy or locked

        const val EEXIST = "EEXIST" // File exists

        const val EIO = "EIO" // I/O error

        const val EISDIR = "EISDIR" // Is a directory

        const val ENOENT = "ENOENT" // No such file or directory

        const val ENOSYS = "ENOSYS" // Function not implemented

        const val ENOTDIR = "ENOTDIR" // Not a directory

        const val ENOTEMPTY = "ENOTEMPTY" // Directory not empty

        const val ENOTFILE = "ENOTFILE" // Not a file

        const val EPERM = "EPERM" // Operation not permitted

        const val EEOF = "EEOF" // Unexpected end of file
    }
}
