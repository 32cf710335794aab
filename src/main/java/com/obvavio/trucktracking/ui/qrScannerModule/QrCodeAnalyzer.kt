package com.obvavio.trucktracking.ui.qrScannerModule

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata

/**
 * Hands each camera frame to the barcode detector, for QR codes only, and passes the codes found
 * to onQrCodesDetected (on the main thread).
 */
class QrCodeAnalyzer(
    private val onQrCodesDetected: (qrCodes: List<FirebaseVisionBarcode>) -> Unit
) : ImageAnalysis.Analyzer {

    private val detector = FirebaseVision.getInstance().getVisionBarcodeDetector(
        FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
            .build()
    )

    override fun analyze(image: ImageProxy, rotationDegrees: Int) {
        // The Y plane comes first; the metadata's rotation counts quarter turns.
        val metadata = FirebaseVisionImageMetadata.Builder()
            .setWidth(image.width)
            .setHeight(image.height)
            .setRotation(rotationDegrees / 90)
            .build()
        val visionImage = FirebaseVisionImage.fromByteBuffer(image.planes[0].buffer, metadata)
        detector.detectInImage(visionImage)
            .addOnSuccessListener { qrCodes -> if (qrCodes.isNotEmpty()) onQrCodesDetected(qrCodes) }
            .addOnFailureListener { exception -> Log.e(TAG, "QR detection failed", exception) }
    }

    companion object {
        private const val TAG = "QrCodeAnalyzer"
    }
}
