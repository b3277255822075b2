package io.quateren

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registers the core runner notification channel and starts the core runner service
 * when a broadcast with an action is received (e.g. on boot).
 */
class InitOnBoot : BroadcastReceiver() {
  override fun onReceive(ctx: Context?, intent: Intent?) {
    // Any broadcast with an action is handled, not only boot. A missing intent or action is
    // ignored.
    intent?.action ?: return

    // ctx is force-unwrapped, so a null context throws here.
    val mgr = ctx!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    addCoreRunnerNotificationChannelTo(ctx, mgr)
    startCoreRunnerService(ctx)
  }
}
