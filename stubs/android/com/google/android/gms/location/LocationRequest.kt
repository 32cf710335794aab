// Stand-in for Google Play services' LocationRequest: what a request asks for.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val waitForAccurateLocation: Boolean
) {
    /**
     * No value is checked here. The Play services builder throws IllegalArgumentException for a
     * negative interval.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var waitForAccurateLocation = true

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun setWaitForAccurateLocation(wait: Boolean) = apply { waitForAccurateLocation = wait }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, waitForAccurateLocation)
    }
}
