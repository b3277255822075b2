/*
 * Groups each permission's name with its own request code, so result callbacks can tell which
 * request answered.
 */
package io.quateren

import android.Manifest

interface Permission {
  interface Notifications {
    companion object {
      const val requestCode = 1
      const val name = Manifest.permission.POST_NOTIFICATIONS
    }
  }

  interface Camera {
    companion object {
      const val requestCode = 2
      const val name = Manifest.permission.CAMERA
    }
  }
}
