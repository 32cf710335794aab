// Stand-in for firebase-ml-vision's FirebaseVisionImageMetadata: an NV21 frame's size and rotation.
package com.google.firebase.ml.vision.common

/**
 * This takes no image format, unlike firebase-ml-vision's builder, whose setFormat names NV21 or
 * another layout.
 */
class FirebaseVisionImageMetadata private constructor(val width: Int, val height: Int, val rotation: Int) {
    class Builder {
        private var width = 0
        private var height = 0
        private var rotation = ROTATION_0

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = FirebaseVisionImageMetadata(width, height, rotation)
    }

    companion object {
        const val ROTATION_0 = 0
    }
}
