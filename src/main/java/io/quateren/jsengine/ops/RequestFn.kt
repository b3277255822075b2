/*
 * Turns protobuf-decoded RequestArgs into an OkHttp Request and sends it asynchronously. It then
 * encodes the status, the selected response headers and the whole body as a Reply. A
 * CompletableDeferred bridges OkHttp's callback to the suspending caller, so a network IOException
 * is rethrown from call.
 */
package io.quateren.jsengine.ops

import io.quateren.jsengine.InjectedAsyncHandler
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal const val SESSION_ID_HEADER = "X-Session-Id"

/**
 * Keeps only the requested header names that are present, taking OkHttp's last value for a
 * repeated name. A null name list gives null rather than an empty array.
 */
private fun Headers.filterRequested(responseHeaders: Array<String>?): Array<RequestFn.Header>? {
    return responseHeaders?.mapNotNull { name ->
        get(name)?.let { RequestFn.Header(name, it) }
    }?.toTypedArray()
}

/**
 * Handles "http_request" calls: decodes the protobuf-encoded request arguments, performs the request with OkHttp
 * and returns the protobuf-encoded reply.
 */
class RequestFn : InjectedAsyncHandler("http_request") {

    /**
     * A single client per handler instance, so its connection pool and dispatcher are reused
     * across calls.
     */
    val client: OkHttpClient = OkHttpClient.Builder().build()
    @Throws(IOException::class)
    override suspend fun call(argsBytes: ByteArray): ByteArray {
        val format = ProtoBuf
        val args = format.decodeFromByteArray(RequestArgs.serializer(), argsBytes)
        val request = buildRequest(args)
        val response = sendRequest(request)

        // The body is read fully into memory, and the !! throws if the response has no body.
        return format.encodeToByteArray(
            Reply.serializer(),
            Reply(
                response.code, response.headers.filterRequested(args.responseHeaders), response.body!!.bytes()
            )
        )
    }

    private fun buildRequest(opts: RequestArgs): Request {
        val method = opts.method
        val url = opts.url
        val contentType = opts.contentType
        val body = opts.body

        // Only POST and PUT send the body, with contentType as its media type when it parses.
        // Every other method, for example DELETE, passes null and is sent without a body.
        return Request.Builder().url(url).method(
                method,
                when(method) {
                    "POST", "PUT" -> {
                        body.toRequestBody(contentType?.toMediaTypeOrNull())
                    }
                    else -> {
                        null
                    }
                }
            )
            .apply {
                // addHeader appends, so repeated names from the caller are all sent rather than
                // replaced.
                opts.requestHeaders?.let {
                    headers -> headers.forEach { addHeader(it.name, it.value) }
                }

                opts.sessionId?.let {
                    session -> addHeader(SESSION_ID_HEADER, session)
                }
            }
            .build()
    }

    private suspend fun sendRequest(req: Request): Response {
        val deferred = CompletableDeferred<Response>()
        // enqueue runs the call on OkHttp's dispatcher threads. Whichever callback fires completes
        // the deferred, and await suspends the caller until then.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deferred.completeExceptionally(e)
            }

            override fun onResponse(call: Call, response: Response) {
                deferred.complete(response)
            }
        })
        return deferred.await()
    }

    @Serializable
    data class Reply(
        val status: Int,
        val headers: Array<Header>?,
        val body: ByteArray
    )

    @Serializable
    data class RequestArgs(
        val method: String,
        val url: String,
        val responseType: String?,
        val sessionId: String?,
        val requestHeaders: Array<Header>?,
        val responseHeaders: Array<String>?,
        val timeout: Long?,
        val timeoutRetries: Int?,
        val contentType: String?,
        val body: ByteArray,
    )

    @Serializable
    data class Header(
        val name: String,
        val value: String
    )
}
