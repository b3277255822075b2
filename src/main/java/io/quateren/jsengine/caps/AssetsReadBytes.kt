/*
 * Reads an asset's bytes for a caller that sends ProtoBuf-encoded arguments. call decodes them and
 * resolves the path with getPath and the fromPacks flag. It then returns either everything after
 * an optional start offset or the half-open range up to end. An IOException from opening or
 * reading is rethrown through fsExc.
 */
package io.quateren.jsengine.caps

import android.content.res.AssetManager
import io.quateren.jsengine.ops.fsExc
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class AssetsReadBytes(assets: AssetManager) : AssetsOp("assets_readBytes", assets) {
    @Serializable
    data class ReadFromAssetsPathArgs(
        val fromPacks: Boolean,
        val path: String,
        val start: Long?,
        val end: Long?
    )

    override fun call(argsBytes: ByteArray): ByteArray {
        /**
         * The field order and types of ReadFromAssetsPathArgs set the wire layout the caller must
         * encode; start and end may be absent.
         */
        val args = ProtoBuf.decodeFromByteArray<ReadFromAssetsPathArgs>(argsBytes)

        val fixedPath = getPath(args.fromPacks, args.path)
        val rawBytes = try {
            assets
                .open(fixedPath)
                .use { stream ->
                    if (args.start != null && args.start > 0) {
                        stream.skip(args.start)
                    }
                    if (args.end == null) {
                        stream.readBytes()
                    } else {
                        // A null or negative start counts as 0, which matches the skip above,
                        // since that only runs for a positive start.
                        val start = if (args.start != null && args.start >= 0) {
                            args.start
                        } else {
                            0L
                        }
                        // Reads the range [start, end), stopping early at the end of the asset.
                        val limit = (args.end - start).coerceAtLeast(0L)
                        val out = ByteArrayOutputStream()
                        // The buffer is capped at DEFAULT_BUFFER_SIZE. For example, start 10 and
                        // end 25 give limit 15 and a 15-byte buffer, while an end at or below
                        // start gives limit 0 and an empty result.
                        val chunk = ByteArray(minOf(limit, DEFAULT_BUFFER_SIZE.toLong()).toInt())
                        var remaining = limit
                        while (remaining > 0) {
                            val n = stream.read(chunk, 0, minOf(remaining, chunk.size.toLong()).toInt())
                            if (n < 0) break
                            out.write(chunk, 0, n)
                            remaining -= n
                        }
                        out.toByteArray()
                    }
                }
        } catch (ex: IOException) {
            throw fsExc(ex)
        }

        return rawBytes
    }
}
