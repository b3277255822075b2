package io.quateren.jsengine.ops

import android.os.StatFs
import io.quateren.jsengine.InjectedSyncHandler
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

abstract class FsOp(injectName: String, protected val basePath: Path) :
  InjectedSyncHandler(injectName) {

  /** Block size of the file system holding [basePath] */
  protected val blksize = StatFs(basePath.toString()).blockSizeLong.toInt()

  /** Normalizes and prepends [basePath]; the result stays inside [basePath] */
  protected fun getPath(pathStr: String): Path {
    // Normalizing first collapses inner "..", so "a/../../x" becomes "../x" and fails the check
    // below.
    val relative = Paths.get(pathStr).normalize()
    // Absolute paths and any path still climbing above the base are refused with
    // IllegalArgumentException before the file system is touched.
    require(!relative.isAbsolute && !relative.startsWith("..")) {
      "Path $pathStr is outside of the base directory"
    }
    return basePath.resolve(relative)
  }

  @Serializable data class PathArgs(val path: String)

  /** Decodes [PathArgs] and resolves its path */
  protected fun getPathFromPathOnlyArgs(argsBytes: ByteArray): Path {
    return getPath(ProtoBuf.decodeFromByteArray<PathArgs>(argsBytes).path)
  }

  @Serializable
  data class DirRecursiveArgs(val path: String, val recursive: Boolean)
}
