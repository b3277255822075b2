package io.quateren.jsengine.ops

import okhttp3.Headers

private const val SESSION_ID_HEADER = "X-Session-Id"

/**
 * A null name list gives null. Names absent from the headers are skipped.
 */
private fun Headers.filterRequested(responseHeaders: Array<String>?): Array<RequestFn.Header>? {
    return responseHeaders?.mapNotNull { name ->
        get(name)?.let { val v = it; RequestFn.Header(name, v) }
    }?.toTypedArray()
}
