// Stand-in for CameraX's first Preview API.
package androidx.camera.core

import android.graphics.SurfaceTexture

class PreviewConfig private constructor(val lensFacing: CameraX.LensFacing) {
    class Builder {
        private var lensFacing = CameraX.LensFacing.BACK

        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { this.lensFacing = lensFacing }

        fun build() = PreviewConfig(lensFacing)
    }
}

class Preview(val config: PreviewConfig) : UseCase() {
    internal var listener: OnPreviewOutputUpdateListener? = null

    /**
     * This output carries only the SurfaceTexture. CameraX's PreviewOutput also gives the texture
     * size and rotation degrees.
     */
    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    fun setOnPreviewOutputUpdateListener(listener: OnPreviewOutputUpdateListener) {
        this.listener = listener
    }
}
