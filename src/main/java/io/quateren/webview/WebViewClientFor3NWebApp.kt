/*
 * Intercepts WebView resource loads: data URLs and null requests pass through, HTTPS requests to
 * the given domain are answered by the path lookup, and all other requests get an empty response.
 */
package io.quateren.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebViewClientCompat

internal class WebViewClientFor3NWebApp(
    private val domain: String,
    private val appResources: (String) -> WebResourceResponse?
) : WebViewClientCompat() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request == null || request.url.scheme == "data") {
            return null
        }
        else if (request.url.scheme == "https" && request.url.host == domain && request.url.path != null) {
            // If appResources returns null, the WebView loads this URL normally.
            return appResources.invoke(request.url.path!!)
        }
        else {
            // A non-null response with no MIME type, encoding or data keeps the WebView from
            // fetching the URL itself.
            return WebResourceResponse(null, null, null)
        }
    }
}
