/*
 * Shows an alert whose title and message come from the intent's dialog.title and dialog.content
 * extras, or stay blank when these are missing. Cancelling or dismissing the alert finishes the
 * activity.
 */
package io.quateren

import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.ComponentActivity

class SystemDialogActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.system_dialogs_layout)

    AlertDialog.Builder(this)
      .setTitle(intent.extras?.getString("dialog.title") ?: "")
      .setMessage(intent.extras?.getString("dialog.content") ?: "")
      .setOnCancelListener {
        finish()
      }
      .setOnDismissListener { finish() }
      .show()
  }
}
