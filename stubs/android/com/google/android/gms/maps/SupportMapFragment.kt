// Stand-in for Google Maps' map fragment (the map needs Google's apps and servers): a plain view
// whose GoogleMap keeps markers and camera. getMapAsync hands the map over once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val pending = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post { pending.toList().also { pending.clear() }.forEach { it.onMapReady(map) } }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val view = view
        if (view == null) pending.add(callback) else view.post { callback.onMapReady(map) }
    }
}
