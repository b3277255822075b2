package io.quateren

import android.content.Context
import android.content.Intent

fun startQRScanner(ctx: Context) {
  val i = Intent(ctx, QRScannerActivity::class.java)
  // NEW_TASK lets this start from a non-Activity context, such as a service.
  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  ctx.startActivity(i)
}
