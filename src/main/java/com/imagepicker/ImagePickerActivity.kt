/*
 * Starts one source on a fresh launch: the camera, after a permission check, writing into a new
 * cache file shared through a FileProvider uri, or the system picker, whose content is copied into
 * a cache file. onActivityResult then decodes, crops, scales and JPEG-compresses that file into
 * another cache file and finishes with its file: uri. The camera file's path is the only state
 * carried across recreation.
 */
package com.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.imagepicker.constant.ImageProvider
import com.imagepicker.listener.ResultListener
import com.imagepicker.util.DialogHelper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min

/**
 * Gets the picture from the phone's camera app or the system's image picker (the choice through
 * DialogHelper when no source is forced), then crops, scales and compresses it as ImagePicker's
 * builder asked, and returns it as a file: uri.
 */
class ImagePickerActivity : AppCompatActivity() {
    /**
     * The camera app writes the photo here rather than returning it in data, so the path is saved
     * in onSaveInstanceState and read back in onCreate for a recreation while the camera is in
     * front.
     */
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraFile = savedInstanceState?.getString(STATE_CAMERA_FILE)?.let { File(it) }
        // On recreation a camera or picker request is still pending, so nothing is started again
        // and the activity only waits for its result.
        if (savedInstanceState != null) return
        when (intent.getSerializableExtra(ImagePicker.EXTRA_IMAGE_PROVIDER) as? ImageProvider ?: ImageProvider.BOTH) {
            ImageProvider.CAMERA -> startCamera()
            ImageProvider.GALLERY -> startGallery()
            ImageProvider.BOTH -> DialogHelper.showChooseAppDialog(this, object : ResultListener<ImageProvider?> {
                override fun onResult(t: ImageProvider?) {
                    // A null or any other answer finishes with RESULT_CANCELED.
                    when (t) {
                        ImageProvider.CAMERA -> startCamera()
                        ImageProvider.GALLERY -> startGallery()
                        else -> finishWith(Activity.RESULT_CANCELED, null)
                    }
                }
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraFile?.let { outState.putString(STATE_CAMERA_FILE, it.path) }
    }

    private fun startCamera() {
        // Without the permission the request is made and this returns; a grant brings
        // onRequestPermissionsResult back here, so the check passes on the second run.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
            return
        }
        val file = newImageFile()
        cameraFile = file
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.imagepicker.provider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, CAMERA_REQUEST)
    }

    private fun startGallery() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results reuse CAMERA_REQUEST; an empty grantResults, as after an interrupted
        // request, counts as denied.
        if (requestCode != CAMERA_REQUEST) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) startCamera()
        else finishWith(ImagePicker.RESULT_PERMISSION_DENIED, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            finishWith(Activity.RESULT_CANCELED, null)
            return
        }
        try {
            // A null source, from an unknown request code or gallery data without a uri, becomes
            // the exception below and so RESULT_ERROR.
            val source = when (requestCode) {
                CAMERA_REQUEST -> cameraFile
                GALLERY_REQUEST -> data?.data?.let { copyToFile(it) }
                else -> null
            } ?: throw IllegalStateException("No picture was taken")
            val result = process(source)
            finishWith(Activity.RESULT_OK, Intent().setData(Uri.fromFile(result)))
        } catch (exception: Exception) {
            finishWith(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, exception.message ?: exception.toString()))
        }
    }

    private fun copyToFile(uri: Uri): File {
        val file = newImageFile()
        // A null stream fails the !! with an exception that onActivityResult turns into
        // RESULT_ERROR; the copy gives decodeFile a path to read.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /** Crop to the aspect ratio, scale down to the maximum size, compress under the limit. */
    private fun process(source: File): File {
        var bitmap = BitmapFactory.decodeFile(source.path) ?: throw IllegalStateException("The picture cannot be read")
        val cropX = intent.getFloatExtra(ImagePicker.EXTRA_CROP_X, 0f)
        val cropY = intent.getFloatExtra(ImagePicker.EXTRA_CROP_Y, 0f)
        if (cropX > 0f && cropY > 0f) {
            // This is the largest centred rectangle of ratio cropX:cropY: for 4000x3000 at 16:9,
            // width = min(4000, 3000*16/9 = 5333) = 4000 and height = min(3000, 4000*9/16 = 2250)
            // = 2250, taken from y = 375.
            val width = min(bitmap.width.toFloat(), bitmap.height * cropX / cropY).toInt()
            val height = min(bitmap.height.toFloat(), bitmap.width * cropY / cropX).toInt()
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            // The smaller ratio keeps the aspect and fits both bounds: 3000x3000 into 1080x1920
            // gives min(0.36, 0.64) = 0.36, so 1080x1080. Pictures already inside the bounds are
            // never enlarged.
            val scale = min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
        // A limit of 0 leaves maxBytes at 0, so the loop below runs once at quality 100.
        val maxBytes = intent.getIntExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0) * 1024L
        val out = ByteArrayOutputStream()
        var quality = 100
        // Qualities 100, 90, down to 10 are tried until the output fits; after the pass at 10 the
        // loop stops even if the output is still too large.
        do {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 10
        } while (maxBytes > 0 && out.size() > maxBytes && quality > 0)
        val result = newImageFile()
        result.writeBytes(out.toByteArray())
        return result
    }

    private fun newImageFile(): File {
        val folder = File(cacheDir, "image_picker").apply { mkdirs() }
        // createTempFile gives each call a new name, so the camera file, the gallery copy and the
        // result never overwrite each other.
        return File.createTempFile("IMG_", ".jpg", folder)
    }

    private fun finishWith(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    companion object {
        private const val CAMERA_REQUEST = 4281
        private const val GALLERY_REQUEST = 4282
        private const val STATE_CAMERA_FILE = "state.camera_file"
    }
}
