// Stand-in for firebase-ml-vision's barcode detector options: the formats to look for.
package com.google.firebase.ml.vision.barcode

class FirebaseVisionBarcodeDetectorOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats.add(format)
            formats.addAll(moreFormats.toList())
        }

        fun build() = FirebaseVisionBarcodeDetectorOptions(formats)
    }
}
