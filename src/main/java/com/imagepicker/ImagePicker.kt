package com.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment
import com.imagepicker.constant.ImageProvider

/**
 * Takes a picture with the camera or from the gallery, crops it, scales it down and compresses
 * it. The result reaches the fragment's onActivityResult: RESULT_OK with a file: uri as data,
 * RESULT_ERROR with the message that getError reads, or RESULT_PERMISSION_DENIED.
 */
object ImagePicker {
    const val RESULT_ERROR = 64
    const val RESULT_PERMISSION_DENIED = 69

    internal const val EXTRA_ERROR = "extra.error"
    internal const val EXTRA_IMAGE_PROVIDER = "extra.image_provider"
    internal const val EXTRA_CROP_X = "extra.crop_x"
    internal const val EXTRA_CROP_Y = "extra.crop_y"
    internal const val EXTRA_MAX_WIDTH = "extra.max_width"
    internal const val EXTRA_MAX_HEIGHT = "extra.max_height"
    internal const val EXTRA_MAX_SIZE_KB = "extra.max_size_kb"

    @JvmStatic
    fun with(fragment: Fragment) = Builder(fragment)

    /** The error message of a RESULT_ERROR result. */
    @JvmStatic
    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"

    class Builder(private val fragment: Fragment) {
        private var imageProvider = ImageProvider.BOTH
        private var cropX = 0f
        private var cropY = 0f
        private var maxWidth = 0
        private var maxHeight = 0
        private var maxSizeKb = 0

        /** Crops the picture, centred, to the aspect ratio x:y. */
        fun crop(x: Float, y: Float) = apply { cropX = x; cropY = y }

        /** The result file stays under maxSize KB. */
        fun compress(maxSize: Int) = apply { maxSizeKb = maxSize }

        /** The result is scaled down to fit width x height. */
        fun maxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

        fun cameraOnly() = apply { imageProvider = ImageProvider.CAMERA }

        fun startForResult(requestCode: Int) {
            val intent = Intent(fragment.requireContext(), ImagePickerActivity::class.java)
                .putExtra(EXTRA_IMAGE_PROVIDER, imageProvider)
                .putExtra(EXTRA_CROP_X, cropX)
                .putExtra(EXTRA_CROP_Y, cropY)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
                .putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
