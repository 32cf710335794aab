// Stand-in for CameraX's ImageProxy: a YUV frame, of which the virtual camera fills the Y plane
// (luminance) from its picture.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer

interface ImageProxy {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

internal class LuminanceImageProxy private constructor(
    override val width: Int,
    override val height: Int,
    override val planes: Array<ImageProxy.PlaneProxy>
) : ImageProxy {

    companion object {
        fun of(picture: Bitmap): ImageProxy {
            val width = picture.width
            val height = picture.height
            val pixels = IntArray(width * height)
            picture.getPixels(pixels, 0, width, 0, 0, width, height)
            val luminance = ByteArray(pixels.size) { i ->
                val pixel = pixels[i]
                ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000).toByte()
            }
            // The frame has only this Y plane, with no row or pixel stride. A CameraX YUV frame
            // has three planes, each with strides.
            val yPlane = object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luminance)
            }
            return LuminanceImageProxy(width, height, arrayOf(yPlane))
        }
    }
}
