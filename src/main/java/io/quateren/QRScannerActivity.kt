/*
 * Opens a window that takes one camera frame, decodes a QR code from it with ZXing, and hands the
 * text to the future waiting in pending. pending must already hold that future when the window
 * opens, since onCreate copies it into request. deliver completes the future at most once and then
 * clears it, so the null sent from onDestroy reaches only a scan that got no text. Without camera
 * permission the window asks for it first and closes on denial.
 */
package io.quateren

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.ComponentActivity
import camera.CameraStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.CompletableFuture

fun startQRScanner(ctx: Context) {
  val i = Intent(ctx, QRScannerActivity::class.java)
  // NEW_TASK lets this start the window from a context that is not an activity.
  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  ctx.startActivity(i)
}

/**
 * Shows the camera's frame and hands the text of the QR code in it to [pending]; null when the
 * scan is cancelled.
 */
class QRScannerActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    request = pending
    setContentView(R.layout.qrscanner_layout)
    if (checkSelfPermission(Permission.Camera.name) == PackageManager.PERMISSION_GRANTED) {
      scan()
    } else {
      requestPermissions(arrayOf(Permission.Camera.name), Permission.Camera.requestCode)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != Permission.Camera.requestCode) return
    // An empty result, as from a cancelled permission dialog, counts as a denial and closes the
    // window.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan() else finish()
  }

  override fun onDestroy() {
    deliver(null)
    super.onDestroy()
  }

  private fun scan() {
    // With no frame or no readable code the window stays open, and the future gets null only when
    // the window is destroyed.
    val frame = CameraStandIn.takeFrame() ?: return
    requireViewById<ImageView>(R.id.imageView).setImageBitmap(frame)
    val text = decodeQR(frame) ?: return
    deliver(text)
    finish()
  }

  /** the scan that this window answers, taken from [pending] when it opens */
  private var request: CompletableFuture<String?>? = null

  private fun deliver(text: String?) {
    request?.complete(text)
    request = null
  }

  companion object {
    /** the scan that waits for a text */
    @Volatile
    internal var pending: CompletableFuture<String?>? = null

    private fun decodeQR(frame: Bitmap): String? {
      // Fills one ARGB int per pixel, row by row, using the frame width as the stride, which is
      // the layout RGBLuminanceSource reads.
      val pixels = IntArray(frame.width * frame.height)
      frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
      val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
      return try {
        QRCodeReader().decode(bitmap).text
      } catch (e: ReaderException) {
        null
      }
    }
  }
}
