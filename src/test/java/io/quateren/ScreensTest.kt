/*
 * Checks, under Robolectric, the screens and UI-side ops that the core drives: the launch screen,
 * app windows whose WebView serves bundled app assets, the error dialog, external links, QR
 * scanning, JS components and asset reads. Most tests send a named op through a lazily created
 * CoreHarness. They then take the activity that op started with started() and build it from that
 * recorded intent, so it runs with whatever the core put in it. Asynchronous effects are polled
 * with await, and res unwraps a reply, failing the test on any err.
 */
package io.quateren

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import camera.CameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.quateren.jsengine.CommonProtoBufs
import io.quateren.jsengine.InjectedFn.ReplyWithinCall
import io.quateren.jsengine.InjectedFn.RequestWithinCallIntoAndroid
import io.quateren.jsengine.caps.AssetsReadBytes
import io.quateren.jsengine.caps.JSStartComponentOp
import io.quateren.jsengine.caps.ShowSystemErrorMsgBox
import io.quateren.jsengine.caps.UIFocusAppActivity.ConnectorIdArgs
import io.quateren.jsengine.caps.UIStartAppActivity.ComponentEntrypointArgs
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private var harness: CoreHarness? = null
    /**
     * Being lazy, no harness is created for tests that never touch core. harness records the one
     * that is created so tearDown closes only that.
     */
    private val core by lazy { CoreHarness().also { harness = it } }

    @After
    fun tearDown() {
        harness?.close()
    }

    private val indexHtml get() = app.assets.open("bundled-apps/test.app/index.html").readBytes()

    private fun res(reply: ReplyWithinCall) = reply.also { assertNull(it.err) }.res

    /**
     * Polls every 10 ms for up to 20 seconds (20_000_000_000 ns) until what gives a non-null
     * value, which is returned.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) what()?.let { return it } ?: Thread.sleep(10)
        error("timed out")
    }

    /**
     * Each call consumes the next started activity, so calls must follow the order in which the
     * core starts activities.
     */
    private fun started(cls: Class<*>): Intent =
        await { shadowOf(app).nextStartedActivity }.also { assertEquals(cls.name, it.component!!.className) }

    private fun <T : Activity> build(cls: Class<T>) = Robolectric.buildActivity(cls, started(cls))

    /**
     * A minimal main-frame GET request, just enough to pass to shouldInterceptRequest.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchShowsInitStartsCoreAsksForNotifications() {
        // With notifications turned off, launching is expected to ask for POST_NOTIFICATIONS.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        // Runs the work posted to the main thread during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val logo = (shadowOf(activity).contentView as ViewGroup).getChildAt(0) as ImageView
        assertEquals(app.getString(R.string.app_name), logo.contentDescription)
        assertEquals(CoreRunnerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Permission.Notifications.requestCode, asked.requestCode)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        // Every permission that was asked for must also be declared in the manifest.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(asked.requestedPermissions.toList()))

        val notifications = Notifications(activity)
        // With a denied result fed in, request() must return false within 5 seconds rather than
        // waiting.
        notifications.onRequestPermissionsResult(arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(runBlocking { withTimeout(5_000) { notifications.request() } })
    }

    @Test
    fun appWindowsServeAppAndAreFocusedClosedExited() {
        // Each start takes the next window class, so connector c1 lands in AppActivity1 and c2 in
        // AppActivity2.
        core.ok("ui_startAppActivity", ComponentEntrypointArgs("c1", "test.app", "index.html"))
        val first = build(AppActivity1::class.java).setup().get()
        core.ok("ui_startAppActivity", ComponentEntrypointArgs("c2", "test.app", "index.html"))
        val second = build(AppActivity2::class.java).setup().get()

        val webView = first.requireViewById<WebView>(R.id.app_gui)
        // The app name becomes the host of the loaded URL.
        assertEquals("https://test.app/index.html", shadowOf(webView).lastLoadedUrl)
        fun serve(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, req(url))
        val page = serve("https://test.app/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(indexHtml, page.data.readBytes())
        // A missing file gives null, which lets the WebView handle the request itself, while a
        // foreign host gets a response that has no data.
        assertNull(serve("https://test.app/missing.html"))
        assertNull(serve("https://other.example/index.html")!!.data)

        core.ok("ui_focusAppActivity", ConnectorIdArgs("c1"))
        // Focusing starts AppActivity1 again with FLAG_ACTIVITY_REORDER_TO_FRONT, bringing the
        // existing window forward.
        assertTrue(started(AppActivity1::class.java).flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        core.ok("ui_closeAppActivity", ConnectorIdArgs("c1"))
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
        // Exiting finishes every remaining window and also stops the service itself.
        res(core.call("ui_exitAll", ByteArray(0)))
        assertTrue(second.isFinishing)
        assertTrue(shadowOf(core.service).isStoppedBySelf)
    }

    @Test
    fun errorBoxShowsDialogAndExternalUrlOpensView() {
        core.ok("ui_showSystemErrorBox", ShowSystemErrorMsgBox.SystemErrBoxArgs("Oops", "It broke"))
        build(SystemDialogActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Oops", shadowOf(dialog).title)
        assertEquals("It broke", shadowOf(dialog).message)

        core.ok("open_external", CommonProtoBufs.StringValue("https://example.org/a"))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.org/a"), view.data)
    }

    @Test
    fun qrScanAnswersUrlOrNothingWhenCancelled() {
        val url = "https://test.app/?k=42"
        val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200)
        // Pixel index it maps to x = it % 200 and y = it / 200, so index 201 is (1, 1).
        val px = IntArray(200 * 200) { if (m[it % 200, it / 200]) Color.BLACK else Color.WHITE }
        val qr = Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val args = ProtoBuf.encodeToByteArray(CommonProtoBufs.StringArrayValue(arrayOf("Scan")))
        // Forces the lazy harness to be created here on the test thread, before any call runs on
        // the common pool.
        core
        // The call runs on another thread because it does not return until the scanner answers;
        // the scanner activity is built from the intent that call started.
        fun scan() = CompletableFuture.supplyAsync { core.call("scan_url_qr", args) } to build(QRScannerActivity::class.java)
        // An empty res means nothing was scanned, which gives null.
        fun text(reply: CompletableFuture<ReplyWithinCall>) = res(reply.get(20, TimeUnit.SECONDS))
            .let { if (it.isEmpty()) null else ProtoBuf.decodeFromByteArray<CommonProtoBufs.StringValue>(it).value }

        CameraStandIn.show(qr)
        val (first, scanner) = scan()
        // setup starts the scanner, which takes the frame shown through CameraStandIn.
        assertEquals(url, text(first.also { scanner.setup() }))
        val (second, nextScanner) = scan()
        scanner.destroy() // the finished scanner is destroyed only now
        CameraStandIn.show(qr)
        nextScanner.setup()
        assertEquals(url, text(second))
        // No frame is shown this time, so a scanner that is set up and destroyed answers with an
        // empty reply.
        val (cancelled, emptyScanner) = scan()
        emptyScanner.setup().destroy()
        assertNull(text(cancelled))
    }

    @Test
    fun componentListsCoreObjectAndDisconnects() {
        core.ok("js_startComponent", JSStartComponentOp.ComponentEntrypointArgs("k1", "test.app", "component.js"))
        // The component's map entry is a pair whose first element is its isolate.
        val isolate = core.service.components["k1"]!!.first
        // This polls until the component has set globalThis.reply. Its bytes arrive joined as text
        // and are wrapped back to signed bytes, so "200" becomes -56.
        val bytes = await { core.eval("Array.prototype.join.call(globalThis.reply || [], ',')", isolate).ifEmpty { null } }
            .split(',').map { it.toInt().toByte() }.toByteArray()
        val names = ProtoBuf.decodeFromByteArray<CommonProtoBufs.StringArrayValue>(
            res(ProtoBuf.decodeFromByteArray<ReplyWithinCall>(bytes))).values
        assertEquals(listOf("name", "started"), names.toList())

        // The encoded request is spliced into the script as a JS array literal of its bytes.
        val bye = ProtoBuf.encodeToByteArray(RequestWithinCallIntoAndroid(2, ByteArray(0))).joinToString(",")
        // not awaited: disconnecting closes the isolate
        isolate.evaluateJavaScriptAsync("android.getNamedMessagePort('ipc_disconnectFromCore').postMessage(new Uint8Array([$bye]))")
        // Passes only once k1 has left the map and evaluating in its isolate fails.
        await { if (core.service.components.containsKey("k1") || runCatching { core.eval("1", isolate) }.isSuccess) null else 1 }
    }

    @Test
    fun assetsReadBytesGivesWholeRangeOrEnoent() {
        val whole = indexHtml
        fun read(start: Long? = null, end: Long? = null, path: String = "test.app/index.html") =
            core.raw("assets_readBytes", AssetsReadBytes.ReadFromAssetsPathArgs(false, path, start, end))
        assertArrayEquals(whole, res(read()))
        // The end is exclusive, so 10 to 25 gives the 15 bytes at indices 10 through 24.
        assertArrayEquals(whole.copyOfRange(10, 25), res(read(10, 25)))
        val missing = read(path = "test.app/missing.html").err!!
        // err is text carrying the error code; it is also passed as the assertion message.
        assertTrue(missing, missing.contains("\"code\": \"ENOENT\""))
    }
}
