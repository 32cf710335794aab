/*
 * Drives QrScannerActivity from MainActivity's barcode button, with a QR code rendered to a PNG
 * file whose path is set in the CameraX.PICTURE_SETTING system property. openScanner builds the
 * scanner from the intent Main started for a result and returns that intent, so a test can feed
 * the scanner's result back into Main. A known code finishes the scanner and opens its waybill. An
 * unknown code or a server outage shows a message and triggers a second scanQR request. A denied
 * camera leads through an alert to app settings.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraX
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obvavio.trucktracking.ui.qrScannerModule.QrScannerActivity
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.WayBillPagerFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The scanner reads a waybill's QR code held in front of the camera. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val server get() = StandIn.server

    @Before
    fun setUp() {
        server.reset()
        logIn()
    }

    @After
    fun tearDown() {
        // Unbinds the camera and clears the property, so a later test does not pick up this test's
        // picture.
        CameraX.unbindAll()
        System.clearProperty(CameraX.PICTURE_SETTING)
    }

    /** A printed QR code in front of the camera stand-in. */
    private fun holdQrCode(text: String) {
        // Encodes a 240x240 matrix, and each set module becomes a black pixel and every other
        // pixel white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val picture = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height)
            picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The property stays set until tearDown clears it.
        System.setProperty(CameraX.PICTURE_SETTING, file.path)
    }

    /**
     * Taps the barcode button, takes the intent Main started for a result, and builds the scanner
     * from it. The same intent is returned so receiveResult can match it.
     */
    private fun openScanner(main: MainActivity): Pair<android.content.Intent, QrScannerActivity> {
        main.findViewById<View>(R.id.barcodeImageButton).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        return request to Robolectric.buildActivity(QrScannerActivity::class.java, request).setup().get()
    }

    @Test
    fun aScannedCodeOpensItsWaybillsAddresses() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        holdQrCode("QR-WB101-B")
        val main = launchMain()
        val (request, scanner) = openScanner(main)
        idleUntil { scanner.isFinishing }
        // Exactly one scanQR request is made for a known code.
        assertEquals(listOf("POST waybill/scanQR"), server.requests.filter { it.contains("scanQR") })

        // Robolectric does not pass results between activities by itself, so the scanner's result
        // code and intent are handed to Main here.
        shadowOf(main).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idleUntil { main.hostedFragment() is WayBillPagerFragment }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("WB-101", main.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals(2, (main.hostedFragment() as WayBillPagerFragment).wayBillDeliveryAddresses.size)
    }

    @Test
    fun anUnknownCodeShowsTheMessageAndTheCameraRestarts() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        holdQrCode("QR-NOT-OURS")
        val (_, scanner) = openScanner(launchMain())
        idleUntil { ShadowToast.getTextOfLatestToast() == "No waybill has the QR code QR-NOT-OURS" }
        // A second scanQR request shows the camera started again and read the same code.
        idleUntil { server.requests.count { it.contains("scanQR") } == 2 }
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun aLookupTheServerFailsRestartsTheCamera() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        holdQrCode("QR-WB101-B")
        val main = launchMain()
        // The trip list loads before the outage is switched on, so only the scan lookup fails.
        main.trips()
        server.outage = true
        val (_, scanner) = openScanner(main)
        idleUntil { server.requests.count { it.contains("scanQR") } == 2 }
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun aDeniedCameraShowsThePermissionAlert() {
        val (_, scanner) = openScanner(launchMain())
        // Camera is not granted in this test, so opening the scanner requests it first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions[0])
        scanner.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(scanner).nextStartedActivity // the system's permission request
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_required), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button leads to the app-details settings page once the looper runs.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(scanner.mainLooper).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scanner).nextStartedActivity.action)
    }
}
