package io.quateren

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import io.quateren.jsengine.caps.getPath
import io.quateren.jsengine.caps.prefixSlash
import io.quateren.webview.WebViewClientFor3NWebApp
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * An app window: shows a bundled web app from the assets under bundled-apps/<app domain>.
 * Slot subclasses AppActivity1..30 let several apps be open at once.
 */
open class GenericAppActivity : ComponentActivity() {

  private val connectorId get() = intent.getStringExtra(EXTRA_CONNECTOR_ID)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.w3n_app_layout)
    connectorId?.let { windows[it] = this }

    val appDomain = intent.getStringExtra(EXTRA_APP_DOMAIN) ?: ""
    val entrypoint = intent.getStringExtra(EXTRA_ENTRYPOINT) ?: ""
    val webView = requireViewById<WebView>(R.id.app_gui)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = WebViewClientFor3NWebApp(appDomain) { path -> appResource(appDomain, path) }
    webView.loadUrl("https://$appDomain${entrypoint.prefixSlash()}")
  }

  override fun onDestroy() {
    connectorId?.let {
      windows.remove(it, this)
      slots.remove(it)
    }
    super.onDestroy()
  }

  /**
   * The asset at [path] of the app with its mime type, or null where there is none.
   */
  private fun appResource(appDomain: String, path: String): WebResourceResponse? {
    return try {
      val stream = assets.open(getPath(false, appDomain + path.prefixSlash()))
      val mimeType = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
      WebResourceResponse(mimeType, null, stream)
    } catch (e: FileNotFoundException) {
      null
    }
  }

  companion object {
    const val EXTRA_CONNECTOR_ID = "app.connectorId"
    const val EXTRA_APP_DOMAIN = "app.domain"
    const val EXTRA_ENTRYPOINT = "app.entrypoint"

    private const val SLOTS_COUNT = 30

    /** open windows by connector id */
    private val windows = ConcurrentHashMap<String, GenericAppActivity>()

    /** slot activity classes by the connector id that uses them */
    private val slots = ConcurrentHashMap<String, Class<*>>()

    /**
     * Opens the app in a free slot activity, remembered under its connector id.
     */
    @Synchronized
    fun start(ctx: Context, connectorId: String, appDomain: String, entrypoint: String) {
      val slot = (1..SLOTS_COUNT).map { Class.forName("io.quateren.AppActivity$it") }
        .firstOrNull { it !in slots.values }
        ?: throw IllegalStateException("No free app window for $appDomain")
      slots[connectorId] = slot
      ctx.startActivity(
        Intent(ctx, slot)
          .putExtra(EXTRA_CONNECTOR_ID, connectorId)
          .putExtra(EXTRA_APP_DOMAIN, appDomain)
          .putExtra(EXTRA_ENTRYPOINT, entrypoint)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    /**
     * Brings the window of the connector id to the front.
     */
    fun focus(ctx: Context, connectorId: String) {
      val slot = slots[connectorId] ?: return
      ctx.startActivity(
        Intent(ctx, slot).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      )
    }

    fun close(connectorId: String) {
      windows[connectorId]?.finish()
      slots.remove(connectorId)
    }

    fun closeAll() {
      windows.values.forEach { it.finish() }
      slots.clear()
    }
  }
}
