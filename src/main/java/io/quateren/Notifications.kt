package io.quateren

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Tracks whether notifications are enabled and requests the permission when needed.
 */
@TargetApi(Build.VERSION_CODES.TIRAMISU)
internal class Notifications(val activity: InitActivity) {

  val mngr = activity.getSystemService(Activity.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * Never reset, so once completed, later request calls skip the polling loop.
   */
  var deferred = CompletableDeferred<Boolean>()

  /**
   * Returns true if the user has granted this app permission to POST_NOTIFICATIONS
   */
  val enabled get() = mngr.areNotificationsEnabled()

  /**
   * Will ask the user for permission to show notifications if and only if we do not
   * yet have permission to do so
   *
   * @return true iff permission was granted by the user
   */
  suspend fun request(): Boolean {
    if (enabled) return true

    activity.requestPermissions(arrayOf(Permission.Notifications.name, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), Permission.Notifications.requestCode)

    // Polls every 100 ms until the result callback (on a grant or a denial) or a settings change
    // completes deferred.
    while (!deferred.isCompleted) {
      if (enabled) {
        deferred.complete(true)
      } else {
        delay(100)
      }
    }

    // Returns the live setting, not the deferred's value.
    return enabled
  }

  /**
   * The POST_NOTIFICATIONS entry completes deferred, granted or denied. Other entries are ignored.
   */
  fun onRequestPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
    for (i in permissions.indices) {
      val p = permissions[i]
      val r = grantResults[i]

      if (p == Permission.Notifications.name)
        deferred.complete(r == PackageManager.PERMISSION_GRANTED)
    }
  }
}
