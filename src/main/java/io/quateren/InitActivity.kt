/*
 * Starts the app by showing a layout and starting the core runner service. On Android 13 and
 * later, it also launches a notification-permission request in a coroutine. Permission results are
 * passed to the lazily built Notifications helper only when their request code matches. The
 * coroutine scope is cancelled when the activity is destroyed.
 */
package io.quateren

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

var nextRequestCode = makeSequentialIntegerIdGenerator()

private const val notifPermission = "android.permission.POST_NOTIFICATIONS"

/**
 * Each call gives the next integer of 1, 2, 3...
 */
fun makeSequentialIntegerIdGenerator(): () -> Int {
  // AtomicInteger performs each increment-and-read as one step, so concurrent callers get distinct
  // values.
  val last = AtomicInteger(0)
  return { last.incrementAndGet() }
}

/**
 * The launcher: shows init_layout, asks for the notification permission and starts the core runner.
 */
class InitActivity : ComponentActivity() {

  private val scope = MainScope()
  private val notifications by lazy { Notifications(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.init_layout)
    // Notification permission is requested only from API 33 (TIRAMISU) onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      scope.launch { notifications.request() }
    }
    // Runs without waiting for the permission coroutine launched above.
    startCoreRunnerService(this)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Results for other request codes are ignored here.
    if (requestCode == Permission.Notifications.requestCode) {
      notifications.onRequestPermissionsResult(permissions, grantResults)
    }
  }

  override fun onDestroy() {
    // Cancels before super so the pending request coroutine does not outlive the activity.
    scope.cancel()
    super.onDestroy()
  }
}
