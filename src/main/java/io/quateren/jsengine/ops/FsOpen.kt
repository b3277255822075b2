/*
 * Opens a file for the "fs_open" call by decoding a protobuf path and Node-style open flag,
 * resolving the path under the base directory and registering it in the shared descriptor table,
 * then returns the new descriptor number as a protobuf integer.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.CommonProtoBufs
import java.io.IOException
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

internal class FsOpen(basePath: Path, val descriptors: FileDescriptors) :
  FsOp("fs_open", basePath) {

  @Serializable data class OpenFileArgs(val path: String, val openFlag: String)

  override fun call(argsBytes: ByteArray): ByteArray {
    val args = ProtoBuf.decodeFromByteArray<OpenFileArgs>(argsBytes)
    val path = getPath(args.path)
    val opts = openOptsFromNodeFlag(args.openFlag)
    /**
     * Only an IOException from opening goes through fsExc; a path rejected by getPath throws
     * before this block and reaches the caller unchanged.
     */
    return try {
      val fd = descriptors.openNew(path, opts)
      ProtoBuf.encodeToByteArray(CommonProtoBufs.IntValue(fd))
    } catch (e: IOException) {
      throw fsExc(e)
    }
  }
}
