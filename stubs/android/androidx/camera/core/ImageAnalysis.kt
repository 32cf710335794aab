// Stand-in for CameraX's first ImageAnalysis API.
package androidx.camera.core

class ImageAnalysisConfig private constructor() {
    /**
     * This builder takes no settings, unlike CameraX's, which offers setters such as
     * setTargetResolution.
     */
    class Builder {
        fun build() = ImageAnalysisConfig()
    }
}

class ImageAnalysis(val config: ImageAnalysisConfig) : UseCase() {
    var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy, rotationDegrees: Int)
    }
}
