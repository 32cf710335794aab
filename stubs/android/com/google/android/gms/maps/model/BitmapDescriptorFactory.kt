// Stand-in for Google Maps' marker icons: an icon is the drawable resource it was made from.
package com.google.android.gms.maps.model

data class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
