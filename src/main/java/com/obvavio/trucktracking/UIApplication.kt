package com.obvavio.trucktracking

import android.app.Application
import android.graphics.Typeface
import com.obvavio.trucktracking.api.RetrofitClient
import com.obvavio.trucktracking.api.TrackingService

/**
 * The app's Application. Screens reach the API and the shared typefaces through its companion.
 */
class UIApplication : Application() {

    companion object {
        val retrofitService: TrackingService
            get() = RetrofitClient.service

        val defaultTypeFace: Typeface
            get() = Typeface.DEFAULT

        val boldTypeFace: Typeface
            get() = Typeface.DEFAULT_BOLD

        val semiBoldTypeFace: Typeface
            get() = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
