// Stand-in for the device's camera: it hands on the frames that the host (tests, start example) gives it.
package camera

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentLinkedQueue

object CameraStandIn {
    private val frames = ConcurrentLinkedQueue<Bitmap>()

    /** The host puts a frame before the camera. */
    fun show(frame: Bitmap) {
        frames.add(frame)
    }

    /** The next frame, or null when the camera has none. */
    fun takeFrame(): Bitmap? = frames.poll()
}
