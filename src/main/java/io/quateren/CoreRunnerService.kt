/*
 * Runs the app's bundled JavaScript core in a JavaScriptSandbox isolate from a foreground service,
 * and links each Android capability to it over its own named message port. onCreate posts the
 * foreground notification first. Then, on an IO coroutine, it connects the sandbox, builds the
 * core handlers, attaches each one to a PortIntoJSEngine, queues the core script and completes
 * core. startComponent gives components isolates of their own, kept in components with their ports
 * by connector id; through listCoreObjPath they can read names from the core's global object.
 * onDestroy closes the core ports, then the component ports, then the sandbox, and finally cancels
 * the scope.
 */
package io.quateren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.IBinder
import android.util.Log
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import io.quateren.jsengine.InjectedFn
import io.quateren.jsengine.PortIntoJSEngine
import io.quateren.jsengine.caps.AssetsReadBytes
import io.quateren.jsengine.caps.ConnectivityIsOnlineCheck
import io.quateren.jsengine.caps.DecryptWithDeviceKey
import io.quateren.jsengine.caps.EncryptWithDeviceKey
import io.quateren.jsengine.caps.ExitAll
import io.quateren.jsengine.caps.JSStartComponentOp
import io.quateren.jsengine.caps.OpenExternalOps
import io.quateren.jsengine.caps.ScanUrlQROps
import io.quateren.jsengine.caps.ShowSystemErrorMsgBox
import io.quateren.jsengine.caps.UICloseAppActivity
import io.quateren.jsengine.caps.UIFocusAppActivity
import io.quateren.jsengine.caps.UIStartAppActivity
import io.quateren.jsengine.caps.getPath
import io.quateren.jsengine.caps.prefixSlash
import io.quateren.jsengine.ops.*
import io.quateren.jsengine.ops.nacl.NaclSBoxOpenOp
import io.quateren.jsengine.ops.nacl.NaclSBoxPackOp
import java.io.FileNotFoundException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The channel made in addCoreRunnerNotificationChannelTo and the notification posted in onCreate
 * both use this id, so the two must stay the same.
 */
private const val CORE_RUNNER_CHANNEL_ID = "core_runner"

/**
 * The core script that the app bundles in its assets.
 */
const val CORE_SCRIPT_ASSET = "core/main.js"

/**
 * Calling this again with an existing id updates that channel's name and description rather than
 * adding a second channel.
 */
fun addCoreRunnerNotificationChannelTo(ctx: Context, mgr: NotificationManager) {
  val channel = NotificationChannel(
    CORE_RUNNER_CHANNEL_ID,
    ctx.getString(R.string.core_runner_channel),
    NotificationManager.IMPORTANCE_LOW
  )
  channel.description = ctx.getString(R.string.core_runner_channel_description)
  mgr.createNotificationChannel(channel)
}

/**
 * onCreate calls startForeground straight away, which Android expects of a service started this
 * way.
 */
fun startCoreRunnerService(ctx: Context) {
  ctx.startForegroundService(Intent(ctx, CoreRunnerService::class.java))
}

/**
 * Runs the app's JavaScript core in an isolate, with every handler attached to its own port.
 */
class CoreRunnerService : Service() {

  /**
   * SupervisorJob lets one handler coroutine fail without cancelling the other handlers or the
   * startup coroutine; the IO dispatcher suits the blocking get() calls made during startup.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Both nacl handlers share this one thread, so their work runs one call at a time.
   */
  private val naclExecutor = Executors.newSingleThreadExecutor()
  /**
   * Holds the core isolate's handler ports plus the web socket events port added in coreHandlers;
   * onDestroy closes them.
   */
  private val ports = mutableListOf<PortIntoJSEngine>()
  /**
   * Holds each component's isolate and handler ports by connector id; startComponent adds an entry
   * and DisconnectFromCore removes it.
   */
  internal val components = ConcurrentHashMap<String, Pair<JavaScriptIsolate, List<PortIntoJSEngine>>>()
  /**
   * Assigned on the startup coroutine; onDestroy checks isInitialized because the service can be
   * destroyed before the connection completes.
   */
  private lateinit var sandbox: JavaScriptSandbox

  /**
   * Completes with the core's isolate once every handler is attached to it and its script is
   * queued there.
   */
  internal val core = CompletableDeferred<JavaScriptIsolate>()

  /**
   * Returning null means no client can bind; the service is only started.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    addCoreRunnerNotificationChannelTo(this, mgr)
    // Called before the asynchronous sandbox setup, so the slow connection does not delay the
    // foreground start.
    startForeground(
      1, Notification.Builder(this, CORE_RUNNER_CHANNEL_ID)
        .setSmallIcon(R.drawable.app_logo)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.core_runner_channel_description))
        .build()
    )
    // The order matters. Handlers are attached before the script runs, because a port drops any
    // message that arrives before its handler connects. core completes only after both steps, and
    // CoreHarness and listCoreObjPath wait on it. If any step throws, core is never completed.
    scope.launch {
      // get() blocks this IO thread until the sandbox service is connected.
      sandbox = JavaScriptSandbox.createConnectedInstanceAsync(this@CoreRunnerService).get()
      val isolate = sandbox.createIsolate()
      // This list ends up holding the handler ports as well as the events port that coreHandlers
      // added.
      ports.addAll(attach(isolate, coreHandlers(isolate)))
      runScript(isolate, CORE_SCRIPT_ASSET)
      core.complete(isolate)
    }
  }

  /**
   * Ports close before the sandbox; cancelling the scope afterwards stops handler coroutines that
   * are still running.
   */
  override fun onDestroy() {
    ports.forEach { it.close() }
    components.values.forEach { (_, componentPorts) -> componentPorts.forEach { it.close() } }
    if (::sandbox.isInitialized) sandbox.close()
    scope.cancel()
    naclExecutor.shutdown()
    super.onDestroy()
  }

  /**
   * Every Fs handler works under basePath, the app's files folder. The Fs handlers and the Fh
   * handlers share one FileDescriptors table, so a descriptor returned by FsOpen means something
   * only to the Fh handlers built here.
   */
  private fun coreHandlers(isolate: JavaScriptIsolate): List<InjectedFn> {
    val basePath = filesDir.toPath()
    val descriptors = FileDescriptors(basePath)
    // This port is made directly rather than through attach, because WebSockets only sends events
    // into JS over it.
    val sockets = WebSockets(PortIntoJSEngine(isolate, WebSockets.EVENTS_PORT).also { ports.add(it) })
    val connectivity = ConnectivityIndicator()
    // The indicator is initialized here, before ConnectivityIsOnlineCheck can be called.
    connectivity.initialize(getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
    return listOf(
      FsAppendFile(basePath), FsCopyFile(basePath), FsLStat(basePath), FsMkdir(basePath),
      FsReadFile(basePath), FsReaddir(basePath), FsReadlink(basePath), FsRename(basePath),
      FsRmdir(basePath), FsStat(basePath), FsSymlink(basePath), FsTruncate(basePath),
      FsUnlink(basePath), FsWriteFile(basePath), FsOpen(basePath, descriptors),
      FhRead(descriptors), FhWrite(descriptors), FhStat(descriptors), FhSync(descriptors),
      FhTruncate(descriptors), FhClose(descriptors),
      RequestFn(), OpenWebSocketFn(sockets), SendOverWebSocketFn(sockets), CloseWebSocketFn(sockets),
      RandomFn(), NaclSBoxPackOp(naclExecutor), NaclSBoxOpenOp(naclExecutor),
      EncryptWithDeviceKey(), DecryptWithDeviceKey(),
      AssetsReadBytes(assets),
      ConnectivityIsOnlineCheck(connectivity),
      UIStartAppActivity { connectorId, appDomain, entrypoint ->
        GenericAppActivity.start(this, connectorId, appDomain, entrypoint)
      },
      UIFocusAppActivity { GenericAppActivity.focus(this, it) },
      UICloseAppActivity { GenericAppActivity.close(it) },
      ExitAll {
        // Finishes the app windows, then stops this service; its onDestroy then closes the ports
        // and the sandbox.
        GenericAppActivity.closeAll()
        stopSelf()
      },
      ShowSystemErrorMsgBox { title, content ->
        startActivity(
          Intent(this, SystemDialogActivity::class.java)
            .putExtra("dialog.title", title)
            .putExtra("dialog.content", content)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      },
      OpenExternalOps { url ->
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      },
      ScanUrlQROps {
        // The future reaches QRScannerActivity through pending before the scanner starts; get()
        // then blocks this handler until the future holds a String or null.
        val scanned = CompletableFuture<String?>()
        QRScannerActivity.pending = scanned
        startQRScanner(this)
        scanned.get()
      },
      JSStartComponentOp { connectorId, appDomain, entrypoint ->
        startComponent(connectorId, appDomain, entrypoint)
      },
      DelayFn(),
    )
  }

  /**
   * Gives each handler a port on the isolate, named by its portName, and starts that handler on
   * the service scope; the caller must close the returned ports.
   */
  private fun attach(isolate: JavaScriptIsolate, handlers: List<InjectedFn>): List<PortIntoJSEngine> =
    handlers.map { handler ->
      PortIntoJSEngine(isolate, handler.portName).also { handler.attachToPortAndStartService(it, scope) }
    }

  /**
   * Reads the asset as UTF-8 text and queues it without waiting for the result. A missing asset is
   * only logged, and the isolate stays up with no script.
   */
  private fun runScript(isolate: JavaScriptIsolate, assetPath: String) {
    val script = try {
      assets.open(assetPath).use { it.readBytes().decodeToString() }
    } catch (e: FileNotFoundException) {
      Log.w("w3n", "no script $assetPath in the app's assets")
      return
    }
    isolate.evaluateJavaScriptAsync(script)
  }

  /**
   * Runs a component's entrypoint in an isolate of its own, connected to the core.
   */
  private fun startComponent(connectorId: String, appDomain: String, entrypoint: String) {
    // sandbox is assigned before any core handler is attached, so calls that come from the core
    // find it set.
    val isolate = sandbox.createIsolate()
    val handlers = listOf(
      ListCoreObjPath { objPath -> listCoreObjPath(objPath) },
      DisconnectFromCore {
        // remove returns null for an unknown or already disconnected id, so a repeated disconnect
        // does nothing.
        components.remove(connectorId)?.let { (componentIsolate, componentPorts) ->
          componentPorts.forEach { it.close() }
          componentIsolate.close()
        }
      },
    )
    // The entry is stored before the component's script runs, so DisconnectFromCore called from
    // that script finds it.
    components[connectorId] = Pair(isolate, attach(isolate, handlers))
    // Builds the path the same way GenericAppActivity.appResource does for an app's assets.
    runScript(isolate, getPath(false, appDomain + entrypoint.prefixSlash()))
  }

  /**
   * Names found at the given path of the core's global object.
   */
  private fun listCoreObjPath(objPath: Array<String>): Array<String> {
    // Encoding the path as JSON turns it into a JS array literal, so quotes in a name cannot break
    // the script; for example, ["a","b"] walks globalThis.a.b.
    val path = Json.encodeToString(objPath)
    // getCompleted throws IllegalStateException if core has not completed yet. A step onto an
    // undefined value throws in JS, and get() rethrows that as an ExecutionException.
    val names = core.getCompleted().evaluateJavaScriptAsync(
      "JSON.stringify(Object.keys($path.reduce(function (o, k) { return o[k]; }, globalThis)))"
    ).get()
    // JSON.stringify returned a JSON array of strings, which is decoded back into the names here.
    return Json.decodeFromString<Array<String>>(names)
  }
}
