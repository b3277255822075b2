/*
 * Tests the core's file handlers through CoreHarness, with paths relative to the service's
 * filesDir. It covers whole-file operations by path, symbolic links under stat and lstat, reads
 * and writes through descriptors, and the refusal of paths that leave the folder or use unknown
 * flags. Results are checked both through the handlers and directly on disk with file. Expected
 * errors are compared as exact JSON strings from fsErr, so any change to the error's fields or
 * their order fails these tests.
 */
package io.quateren

import io.quateren.jsengine.CommonProtoBufs.IntValue
import io.quateren.jsengine.CommonProtoBufs.StringListValue
import io.quateren.jsengine.CommonProtoBufs.StringValue
import io.quateren.jsengine.ops.FhOp.FdArgs
import io.quateren.jsengine.ops.FhRead.ReadFdPosArg
import io.quateren.jsengine.ops.FhTruncate.FdTruncateArgs
import io.quateren.jsengine.ops.FhWrite.WriteAtFdPosArgs
import io.quateren.jsengine.ops.FsAppendFile.AppendFileArgs
import io.quateren.jsengine.ops.FsCopyFile.CopyFileArgs
import io.quateren.jsengine.ops.FsOp.DirRecursiveArgs
import io.quateren.jsengine.ops.FsOp.PathArgs
import io.quateren.jsengine.ops.FsOpen.OpenFileArgs
import io.quateren.jsengine.ops.FsRename.RenameArgs
import io.quateren.jsengine.ops.FsSymlink.SymLinkCreateArgs
import io.quateren.jsengine.ops.FsTruncate.TruncateFileArgs
import io.quateren.jsengine.ops.FsWriteFile.WriteFileArgs
import io.quateren.jsengine.ops.StatsPB
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own harness.
     */
    private val core = CoreHarness()

    @After
    fun tearDown() {
        core.close()
    }

    private fun file(name: String) = File(core.service.filesDir, name)

    /**
     * The exact error text a file handler returns, with path always empty; for example,
     * fsErr("ENOENT") is the reply to reading a missing file.
     */
    private fun fsErr(code: String) = """{ "runtimeException": true, "type": "file", "code": "$code", "path": "" }"""

    /**
     * Opens through fs_open and returns the descriptor number from the IntValue reply.
     */
    private fun open(path: String, flag: String) = core.call<OpenFileArgs, IntValue>("fs_open", OpenFileArgs(path, flag)).value

    @Test
    fun filesAndFoldersByPath() {
        core.ok("fs_writeFile", WriteFileArgs("a.txt", "w", "hello".toByteArray()))
        core.ok("fs_appendFile", AppendFileArgs("a.txt", " world".toByteArray()))
        assertEquals("hello world", String(core.ok("fs_readFile", PathArgs("a.txt"))))
        // The "wx" flag refuses a file that already exists.
        assertEquals(fsErr("EEXIST"), core.raw("fs_writeFile", WriteFileArgs("a.txt", "wx", "x".toByteArray())).err)

        core.ok("fs_copyFile", CopyFileArgs("a.txt", "b.txt", false))
        core.ok("fs_writeFile", WriteFileArgs("c.txt", "w", "other".toByteArray()))
        // Copying without overwrite (false) refuses an existing target and leaves it as it was,
        // which the next check confirms.
        assertEquals(fsErr("EEXIST"), core.raw("fs_copyFile", CopyFileArgs("c.txt", "b.txt", false)).err)
        assertEquals("hello world", file("b.txt").readText())
        core.ok("fs_copyFile", CopyFileArgs("c.txt", "b.txt", true))
        assertEquals("other", file("b.txt").readText())
        // Truncating "other" to length 2 leaves "ot".
        core.ok("fs_truncate", TruncateFileArgs("b.txt", 2))
        assertEquals("ot", file("b.txt").readText())

        core.ok("fs_mkdir", DirRecursiveArgs("d", false))
        // Recursive mkdir creates the missing e on the way to f.
        core.ok("fs_mkdir", DirRecursiveArgs("d/e/f", true))
        core.ok("fs_rename", RenameArgs("a.txt", "d/moved.txt"))
        assertEquals(fsErr("ENOENT"), core.raw("fs_readFile", PathArgs("a.txt")).err)
        assertEquals("hello world", file("d/moved.txt").readText())
        val listed = core.call<PathArgs, StringListValue>("fs_readdir", PathArgs("d")).values
        // readdir order is not fixed, so the names are sorted before the comparison.
        assertEquals(listOf("e", "moved.txt"), listed.sorted())

        core.ok("fs_unlink", PathArgs("d/moved.txt"))
        assertFalse(file("d/moved.txt").exists())
        core.ok("fs_rmdir", DirRecursiveArgs("d/e/f", false))
        assertFalse(file("d/e/f").exists())
        // The non-recursive rmdir fails because e is still inside d; the recursive call below
        // removes both.
        assertEquals(fsErr("ENOTEMPTY"), core.raw("fs_rmdir", DirRecursiveArgs("d", false)).err)
        core.ok("fs_rmdir", DirRecursiveArgs("d", true))
        assertFalse(file("d").exists())
    }

    @Test
    fun symlinkIsFollowedByStatButNotByLstat() {
        core.ok("fs_writeFile", WriteFileArgs("t.txt", "w", ByteArray(10)))
        core.ok("fs_symlink", SymLinkCreateArgs("ln", "t.txt"))
        // readlink gives the full path File(filesDir, "t.txt") rather than the bare name the link
        // was made with.
        assertEquals(file("t.txt").path, core.call<PathArgs, StringValue>("fs_readlink", PathArgs("ln")).value)
        assertEquals(10, core.ok("fs_readFile", PathArgs("ln")).size)

        val stat = core.call<PathArgs, StatsPB>("fs_stat", PathArgs("ln"))
        // stat follows ln to the 10-byte file.
        assertTrue(stat.isFile && !stat.isSymbolicLink && !stat.isDirectory)
        assertEquals(10L, stat.size)
        val lstat = core.call<PathArgs, StatsPB>("fs_lstat", PathArgs("ln"))
        // lstat reports the link itself, not its target.
        assertTrue(lstat.isSymbolicLink && !lstat.isFile)
        // "." resolves to filesDir itself.
        assertTrue(core.call<PathArgs, StatsPB>("fs_stat", PathArgs(".")).isDirectory)
        assertEquals(fsErr("ENOENT"), core.raw("fs_stat", PathArgs("none")).err)
    }

    @Test
    fun descriptorIsWrittenReadStattedTruncatedAndClosed() {
        val fd = open("h.bin", "w+")
        // A null position writes at the current position, here 0, and leaves it at 6.
        core.ok("fh_write", WriteAtFdPosArgs(fd, null, "abcdef".toByteArray()))
        // Writing "XY" at position 2 overwrites "cd", giving "abXYef".
        core.ok("fh_write", WriteAtFdPosArgs(fd, 2, "XY".toByteArray()))
        assertEquals("abXYef", String(core.ok("fh_read", ReadFdPosArg(fd, 0, 100))))
        assertEquals("Ye", String(core.ok("fh_read", ReadFdPosArg(fd, 3, 2))))
        // The current position is expected at 5 after the 2-byte read at 3, so a null position
        // reads only "f" even though 10 bytes are asked for.
        assertEquals("f", String(core.ok("fh_read", ReadFdPosArg(fd, null, 10))))
        assertEquals(6L, core.call<FdArgs, StatsPB>("fh_stat", FdArgs(fd)).size)
        // Truncating to 3 keeps "abX"; sync must succeed before the file is read straight from
        // disk.
        core.ok("fh_truncate", FdTruncateArgs(fd, 3))
        core.ok("fh_sync", FdArgs(fd))
        assertEquals("abX", file("h.bin").readText())
        core.ok("fh_close", FdArgs(fd))
        // A closed descriptor and one never opened (fd + 100) both answer ENOENT.
        assertEquals(fsErr("ENOENT"), core.raw("fh_read", ReadFdPosArg(fd, 0, 1)).err)
        assertEquals(fsErr("ENOENT"), core.raw("fh_sync", FdArgs(fd + 100)).err)

        assertEquals(fsErr("ENOENT"), core.raw("fs_open", OpenFileArgs("none", "r")).err)
    }

    @Test
    fun pathsLeavingBaseFolderAndUnknownFlagsAreRefused() {
        // Puts a file in filesDir's parent, so a path that escaped the base folder would find
        // something to read.
        File(file("..").canonicalFile, "x").writeText("outside")
        assertNotNull(core.raw("fs_readFile", PathArgs("../x")).err)
        // "sub/../../y" resolves to one level above filesDir; the next line confirms nothing was
        // written there.
        assertNotNull(core.raw("fs_writeFile", WriteFileArgs("sub/../../y", "w", "z".toByteArray())).err)
        assertFalse(File(file("..").canonicalFile, "y").exists())

        // "z" is not a valid open flag, and neither fs_open nor fs_writeFile creates u.txt with
        // it.
        assertNotNull(core.raw("fs_open", OpenFileArgs("u.txt", "z")).err)
        assertNotNull(core.raw("fs_writeFile", WriteFileArgs("u.txt", "z", "z".toByteArray())).err)
        assertFalse(file("u.txt").exists())
    }
}
