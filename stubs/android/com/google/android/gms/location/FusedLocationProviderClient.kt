// Stand-in for Google Play services' fused location provider: it hands the request on to the
// platform's LocationManager (GPS for high accuracy, else the network provider), so that each fix
// given to the platform reaches the callback as a LocationResult. A callback holds one request at a
// time: asking again with it replaces its earlier request.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    @Throws(SecurityException::class)
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
