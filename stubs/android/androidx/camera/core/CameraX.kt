// Stand-in for the phone's camera behind CameraX's first API (Maven Central serves CameraX 1.5 and
// later only): a virtual camera held in front of the picture file that the setting camera.picture
// names. Bound to a lifecycle, it gives each Preview a SurfaceTexture and hands every bound
// ImageAnalysis a frame of that picture every FRAME_INTERVAL_MS on the main thread, until unbound
// or the lifecycle ends. Without a readable picture the camera sees nothing and sends no frame.
package androidx.camera.core

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object CameraX {
    const val PICTURE_SETTING = "camera.picture"
    private const val FRAME_INTERVAL_MS = 200L

    enum class LensFacing { FRONT, BACK }

    private val handler = Handler(Looper.getMainLooper())
    private val bound = mutableListOf<UseCase>()

    private val frame = object : Runnable {
        override fun run() {
            val analyses = bound.filterIsInstance<ImageAnalysis>()
            if (analyses.isEmpty()) return
            val picture = System.getProperty(PICTURE_SETTING)?.let { BitmapFactory.decodeFile(it) }
            if (picture != null) {
                val image = LuminanceImageProxy.of(picture)
                analyses.forEach { it.analyzer?.analyze(image, 0) }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    @JvmStatic
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase) {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        bound.addAll(useCases)
        useCases.filterIsInstance<Preview>().forEach { preview ->
            handler.post { preview.listener?.onUpdated(Preview.PreviewOutput(SurfaceTexture(0))) }
        }
        handler.removeCallbacks(frame)
        handler.postDelayed(frame, FRAME_INTERVAL_MS)
    }

    @JvmStatic
    fun unbindAll() {
        bound.clear()
        handler.removeCallbacks(frame)
    }
}
