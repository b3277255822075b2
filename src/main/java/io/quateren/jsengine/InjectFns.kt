/*
 * Routes calls made inside a JavaScript isolate to Kotlin handlers looked up by function name. For
 * a request id, handleRequest pulls the call's JSON description and any binary arguments out of
 * the isolate through the `_injected_` object. It then runs the matching handler and completes the
 * request in JS with the result or an error message. Binary results travel either as named data
 * ids or as base64 strings pushed by index, depending on canUseNamedData.
 */
package io.quateren.jsengine

import androidx.javascriptengine.JavaScriptIsolate
import io.quateren.decodeBase64
import io.quateren.toBase64
import io.quateren.toCode
import kotlinx.serialization.json.Json

class InjectFns(
    private val js: JavaScriptIsolate,
    private val newDataId: () -> String,
    private val canUseNamedData: Boolean,
    private val fns: Map<String, InjectedHandler>,
) {
    suspend fun handleRequest(reqId: String) {
        // If the request JSON can't be decoded, the request is dropped here and JS receives no
        // completion at all.
        val data = pullRequestFromJS(reqId) ?: return
        val handler = fns.get(data.fnName)
        if (handler == null) {
            val e = "No handler found for ${data.fnName} request"
            completeRequestWithErr(reqId, e)
        } else {
            try {
                val res = handler.call(data.jsonArgs, data.byteArrays)
                pushResultIntoJS(reqId, res)
            } catch (e: Throwable) {
                // The error text is the message followed by one stack frame per line; a null
                // message appears as "null".
                val errMsg = e.message + "\n" + e.stackTrace.joinToString("\n")
                completeRequestWithErr(reqId, errMsg)
            }
        }
    }

    private suspend fun pullRequestFromJS(reqId: String): CallData? {
        val jsonStr = evalIn(
            "_injected_.pull_req_args_str(${toCode(reqId)})",
            js,
        )
        try {
            val json = Json.decodeFromString<CallDataWithArgsJSON>(jsonStr)
            // Zero binary args yields null rather than an empty list, so handlers see null when no
            // bytes were sent.
            val byteArrays: MutableList<ByteArray>? = if (json.binArgsCount == 0) {
                null
            } else {
                val res = mutableListOf<ByteArray>()
                for (i in 0..<json.binArgsCount) {
                    val b64Str = evalIn(
                        "_injected_.pull_req_args_bytes(${toCode(reqId)}, $i)",
                        js,
                    )
                    // An empty string from JS becomes an empty array without calling decodeBase64.
                    res.add(if (b64Str.isNotEmpty()) b64Str.decodeBase64() else ByteArray(0))
                }
                res
            }
            return CallData(
                json.fnName,
                json.jsonArgs,
                byteArrays
            )
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's SerializationException extends IllegalArgumentException, so
            // malformed JSON ends up here too.
            return null
        }
    }

    private suspend fun pushResultIntoJS(reqId: String, res: InjectedHandler.Result) {
        // An empty array counts as no bytes. When there are no ids, dataIds stays null and the
        // template writes `null` into the JS call; two named ids give "[a, b]" as code literals.
        val dataIds = res.byteArrays?.let { byteArrays ->
            if (byteArrays.isEmpty()) null else pushResultBytes(reqId, byteArrays)
        }?.let {
            it.joinToString(", ", "[", "]") { dataId -> toCode(dataId) }
        }
        // json wins when set and is sent with the flag true; otherwise str, possibly null, is sent
        // with false.
        if (res.json == null) {
            evalIn(
                "_injected_.complete_req(${toCode(reqId)}, ${toCode(res.str)}, false, $dataIds)",
                js,
            )
        } else {
            evalIn(
                "_injected_.complete_req(${toCode(reqId)}, ${toCode(res.json)}, true, $dataIds)",
                js,
            )
        }
    }

    private suspend fun pushResultBytes(reqId: String, byteArrays: Array<ByteArray>): List<String>? {
        // With named data the bytes are handed over directly and referenced by id;
        // otherwise each array is pushed into JS as a base64 string.
        if (canUseNamedData) {
            return byteArrays.map {
                val dataId = newDataId()
                js.provideNamedData(dataId, it)
                dataId
            }
        } else {
            for (i in byteArrays.indices) {
                val byte = byteArrays[i]
                val b64 = byte.toBase64()
                evalIn(
                    "_injected_.push_req_result_bin_b64(${toCode(reqId)}, $i, ${toCode(b64)})",
                    js,
                )
            }
            // In base64 mode JS already holds the bytes by index, so no ids are returned.
            return null
        }
    }

    private suspend fun completeRequestWithErr(reqId: String, errMsg: String) {
        evalIn("_injected_.complete_req_with_err(${toCode(reqId)}, ${toCode(errMsg)})", js)
    }

}
