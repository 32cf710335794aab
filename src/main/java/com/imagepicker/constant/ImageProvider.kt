package com.imagepicker.constant

/**
 * Where a picture comes from; BOTH lets the user choose.
 */
enum class ImageProvider {
    GALLERY,
    CAMERA,
    BOTH
}
