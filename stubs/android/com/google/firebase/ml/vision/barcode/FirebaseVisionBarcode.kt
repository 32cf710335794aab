// Stand-in for firebase-ml-vision's FirebaseVisionBarcode: one code found in a frame.
package com.google.firebase.ml.vision.barcode

class FirebaseVisionBarcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
