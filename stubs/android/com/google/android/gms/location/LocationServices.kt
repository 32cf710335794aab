// Stand-in for Google Play services' location API, which needs Google's apps on the phone.
// Called members only; fixes come from the platform's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
