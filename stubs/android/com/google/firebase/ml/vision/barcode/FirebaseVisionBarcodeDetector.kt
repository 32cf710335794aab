// Replacement for firebase-ml-vision's barcode detector: QR codes are decoded for real with ZXing
// from the frame's luminance (the Y plane of an NV21 frame).
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class FirebaseVisionBarcodeDetector internal constructor(private val options: FirebaseVisionBarcodeDetectorOptions) {

    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        // Finds only QR codes, at most one per frame, and ignores the metadata's rotation.
        // firebase-ml-vision reads many formats and can return several codes.
        if (FirebaseVisionBarcode.FORMAT_QR_CODE !in options.formats) return Tasks.forResult(emptyList())
        val width = image.metadata.width
        val height = image.metadata.height
        val luminance = ByteArray(width * height)
        image.buffer.duplicate().apply { rewind() }.get(luminance)
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        return try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
            Tasks.forResult(listOf(FirebaseVisionBarcode(result.text)))
        } catch (notFound: ReaderException) {
            Tasks.forResult(emptyList())
        }
    }
}
