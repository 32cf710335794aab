// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model

/**
 * This class offers only position, title and icon. Google Maps' MarkerOptions also offers snippet,
 * anchor and more.
 */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(title: String?) = apply { this.title = title }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
