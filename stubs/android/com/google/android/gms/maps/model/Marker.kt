// Stand-in for Google Maps' Marker.
package com.google.android.gms.maps.model

class Marker(val position: LatLng?, val title: String?, val icon: BitmapDescriptor?) {
    var tag: Any? = null
}
