// Stand-in for firebase-ml-vision, which no registry serves: the entry point to its detectors.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions

class FirebaseVision private constructor() {
    fun getVisionBarcodeDetector(options: FirebaseVisionBarcodeDetectorOptions) =
        FirebaseVisionBarcodeDetector(options)

    companion object {
        private val singleton by lazy { FirebaseVision() }

        @JvmStatic
        fun getInstance(): FirebaseVision = singleton
    }
}
