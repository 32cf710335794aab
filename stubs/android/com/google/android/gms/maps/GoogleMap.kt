// Stand-in for Google Maps' GoogleMap: it keeps its markers and its camera, and a tap on a
// marker's info window (infoWindowClick, what the map's view does on a tap) reaches the listener.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    val markers = mutableListOf<Marker>()
    var cameraPosition: LatLng? = null
        private set
    var cameraZoom = 0f
        private set
    private var infoWindowClickListener: OnInfoWindowClickListener? = null

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker?)
    }

    fun addMarker(options: MarkerOptions): Marker? =
        Marker(options.position, options.title, options.icon).also { markers.add(it) }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.target
        cameraZoom = update.zoom
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun infoWindowClick(marker: Marker) {
        infoWindowClickListener?.onInfoWindowClick(marker)
    }
}
