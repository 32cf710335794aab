// Stand-in for Google Maps' camera updates.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    /**
     * This needs no setup, unlike Google Maps, whose factory throws until a map or MapsInitializer
     * has initialised it.
     */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
