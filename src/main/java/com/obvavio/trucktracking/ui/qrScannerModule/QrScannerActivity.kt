/*
 * Scans QR codes with the back camera using CameraX preview and image analysis, then sends the
 * first decoded value and the stored token to QrScannerViewModel. A WayBill that comes back is
 * returned to the caller as the activity result. The isSearching flag is shared state: it is set
 * when a code is handed off and the camera unbound, and cleared on each failure path before the
 * camera is bound again. onCreate calls setupViewModel before the camera can start, so the
 * observers are in place before any lookup. The camera starts only once camera permission is
 * granted, either at once or from the permission callback.
 */
package com.obvavio.trucktracking.ui.qrScannerModule

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.tools.RunTimePermission
import com.obvavio.trucktracking.ui.viewModel.QrScannerViewModel

class QrScannerActivity : AppCompatActivity() {
    /**
     * True while a scanned value is being looked up; the analyzer callback skips codes while it is
     * set, so only one lookup runs at a time.
     */
    private var isSearching: Boolean = false
    private lateinit var textureView: TextureView
    private lateinit var qrCodeViewModel: QrScannerViewModel
    private lateinit var progressBar: ProgressBar
    lateinit var runTimePermission: RunTimePermission

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        setupViewModel()
        textureView = findViewById(R.id.texture_view)
        progressBar = findViewById(R.id.progressBar)
        if (isCameraPermissionGranted()) {
            // post runs startCamera after the view has been laid out, since the preview listener
            // works through the TextureView's parent.
            textureView.post { startCamera() }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    private fun startCamera() {
        /* start preview */
        val previewConfig = PreviewConfig.Builder().apply {
            setLensFacing(CameraX.LensFacing.BACK)
        }.build()

        val preview = Preview(previewConfig)
        // On each preview output update the view is removed and re-added at index 0 to take the
        // new surface texture, staying first in its parent's drawing order.
        preview.setOnPreviewOutputUpdateListener { previewOutput: Preview.PreviewOutput ->
            val parent = textureView.parent as ViewGroup
            parent.removeView(textureView)
            textureView.surfaceTexture = previewOutput.surfaceTexture
            parent.addView(textureView, 0)
        }


        // Default analysis settings; QrCodeAnalyzer receives the frames and calls back with the
        // barcodes it found.
        val analysisConfig = ImageAnalysisConfig.Builder().build()

        val analysis = ImageAnalysis(analysisConfig)
        analysis.analyzer = QrCodeAnalyzer { qrCodes: List<FirebaseVisionBarcode> ->
            for (code in qrCodes) {
                // Once a value is handed to the view model, isSearching stays set, so later codes
                // in the same list and in later frames are skipped.
                if (!isSearching) {
                    stopCameraAndHandleQr(code.rawValue, preview)
                }
            }
        }
        //bind to lifecycle:
        CameraX.bindToLifecycle(this, preview, analysis)
    }

    private fun stopCameraAndHandleQr(rawValue: String?, preview: Preview) {
        isSearching = true
        // Unbinding stops both preview and analysis, so no frames arrive while the lookup runs.
        CameraX.unbindAll()
        // The lookup starts only when both the scanned value and the stored token are non-null;
        // otherwise scanning goes on.
        if (rawValue != null) {
            val token = GlobalVariable.getToken(this)
            token?.let {
                qrCodeViewModel.detectQr(it, rawValue)
                return
            }
        }
        // startCamera builds new Preview and ImageAnalysis objects each time, because unbindAll
        // released the old ones.
        isSearching = false
        startCamera()
    }


    private fun isCameraPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; results with other request codes are ignored.
         */
        private const val REQUEST_CAMERA_PERMISSION = 10
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The permission is checked again through checkSelfPermission rather than read from
            // grantResults.
            if (isCameraPermissionGranted())
                textureView.post { startCamera() }
            else {
                runTimePermission = RunTimePermission(this)
                runTimePermission.setAlertMessage(true)
            }
        }
    }

    private fun setupViewModel() {
        qrCodeViewModel = ViewModelProvider(this).get(QrScannerViewModel::class.java)
        // A WayBill ends scanning: it goes into the result intent under "WayBill_Bundle_key" with
        // RESULT_OK, and the activity finishes.
        qrCodeViewModel.wayBillLiveData.observe(this, Observer<WayBill> { wayBill ->
            Toast.makeText(this, "done", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            intent.putExtra("WayBill_Bundle_key", wayBill)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
        qrCodeViewModel.failedLiveData.observe(this, Observer<String> { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            isSearching = false
            // Every failure path rebinds the camera, so scanning goes on.
            startCamera()
        })
        // Response and network errors both carry a ResultsResponse whose message is shown, and
        // they are handled the same way as plain failures.
        qrCodeViewModel.responseErrorLiveData.observe(this, Observer<ResultsResponse<String>> { result ->
            isSearching = false
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
            startCamera()
        })
        qrCodeViewModel.networkErrorLiveData.observe(this, Observer<ResultsResponse<String>> { result ->
            isSearching = false
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
            startCamera()
        })
        // Toggles the progress bar during a lookup; GONE frees its layout space while it is
        // hidden.
        qrCodeViewModel.showLoader.observe(this, Observer<Boolean> { show ->
            if (show)
                progressBar.visibility = View.VISIBLE
            else
                progressBar.visibility = View.GONE
        })
    }
}
