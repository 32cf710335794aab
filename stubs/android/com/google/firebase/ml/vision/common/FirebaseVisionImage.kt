// Stand-in for firebase-ml-vision's FirebaseVisionImage: a camera frame's bytes and their layout.
package com.google.firebase.ml.vision.common

import java.nio.ByteBuffer

class FirebaseVisionImage private constructor(val buffer: ByteBuffer, val metadata: FirebaseVisionImageMetadata) {
    companion object {
        @JvmStatic
        fun fromByteBuffer(buffer: ByteBuffer, metadata: FirebaseVisionImageMetadata) =
            FirebaseVisionImage(buffer, metadata)
    }
}
