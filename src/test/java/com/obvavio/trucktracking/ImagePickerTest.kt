/*
 * Runs ImagePickerActivity under Robolectric with a plain intent that forces no source, so its
 * chooser dialog is up after setup. galleryPick presses the dialog's gallery button, checks that a
 * GET_CONTENT request was started for a result, and feeds back a file URI as the picked content.
 * The tests then read the result code and intent the activity set. A valid picture comes back as a
 * readable file, a text file as RESULT_ERROR with a message, and a refused camera permission as
 * RESULT_PERMISSION_DENIED.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Button
import com.imagepicker.ImagePicker
import com.imagepicker.ImagePickerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The picker's chooser, and its error and permission results. */
@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {

    private fun galleryPick(picture: File): ImagePickerActivity {
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, Intent(app, ImagePickerActivity::class.java)).setup().get()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.galleryButton).performClick()
        val gallery = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        return picker
    }

    @Test
    fun withoutAForcedSourceTheChooserOffersTheGallery() {
        val photo = File.createTempFile("gallery", ".png").apply { deleteOnExit() }
        // Writes a real 640x480 PNG so decoding succeeds. The width of 640 is what the test checks
        // on the returned file.
        photo.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = galleryPick(photo)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result intent's data is a path to the picker's output file, which is decoded again
        // to prove it is an image.
        val result = File(shadowOf(picker).resultIntent.data!!.path!!)
        assertEquals(640, BitmapFactory.decodeFile(result.path).width)
    }

    @Test
    fun aPictureThatCannotBeReadIsAnError() {
        // A .txt file holding plain text cannot be decoded as an image. The picker must therefore
        // end with RESULT_ERROR and the message below.
        val picker = galleryPick(File.createTempFile("notes", ".txt").apply { deleteOnExit(); writeText("not a picture") })
        assertEquals(ImagePicker.RESULT_ERROR, shadowOf(picker).resultCode)
        assertEquals("The picture cannot be read", ImagePicker.getError(shadowOf(picker).resultIntent))
    }

    @Test
    fun aRefusedCameraIsReported() {
        val request = Intent(app, ImagePickerActivity::class.java)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, request).setup().get()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cameraButton).performClick()
        // The camera button leads to a permission request. The test answers it directly with
        // request code 4281 and a denial of CAMERA.
        picker.onRequestPermissionsResult(4281, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(ImagePicker.RESULT_PERMISSION_DENIED, shadowOf(picker).resultCode)
    }
}
