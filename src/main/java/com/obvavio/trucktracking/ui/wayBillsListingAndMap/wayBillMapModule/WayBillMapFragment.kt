/*
 * Shows a list of waybill delivery addresses as markers on a Google map and reports which
 * address's info window the user taps. newInstance stores the list in the argument bundle, and
 * onCreate reads it back. The markers are drawn only when the asynchronous onMapReady fires, which
 * is also where mMap is assigned, so addTagOnMap must not run before then. Each marker carries its
 * address's subWaybillId as its tag. onInfoWindowClick matches that tag against the list and
 * passes the address to the listener set through setOnMapFragmentInteractionListener.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillMapModule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.BaseFragment

class WayBillMapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Assigned only in onMapReady, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Stays null until setOnMapFragmentInteractionListener is called, and info-window taps do
     * nothing while it is null.
     */
    private var listener: OnFragmentInteractionListener? = null

    var wayBillDeliveryAddresses: ArrayList<WayBillDeliveryAddresses> = ArrayList()

    override fun onBackPressed() {
        super.onBackPressed()
        Toast.makeText(context, "map f", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            wayBillDeliveryAddresses.clear()

            // Replaces the list object with the one stored under WAY_BIL_DELIVERY_ADDRESS, after
            // clear has emptied the old one.
            wayBillDeliveryAddresses = bundle.getSerializable(WAY_BIL_DELIVERY_ADDRESS) as ArrayList<WayBillDeliveryAddresses>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_way_bill_map, container, false)


        // The map fragment lives inside the inflated layout, so it is found through the child
        // fragment manager, and getMapAsync later calls onMapReady on this fragment.
        val smf = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        smf.getMapAsync(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


    }

    private fun addTagOnMap(waybillAdd: WayBillDeliveryAddresses) {
        val lat = waybillAdd.coordinate.lat
        val lng = waybillAdd.coordinate.lng
        val name = waybillAdd.name

        // An address whose status equals Done_Invoice_Uploaded gets a green marker and any other
        // status gets a red one; the two branches are otherwise identical.
        if (waybillAdd.status == Constants.DeliveryAddressWaybillStatus.Done_Invoice_Uploaded.value) {
            val markerOptions = MarkerOptions()
            markerOptions.position(LatLng(lat, lng))
                    .title(name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_green))

            val marker = mMap.addMarker(markerOptions)
            // onInfoWindowClick compares this tag with each address's subWaybillId to find which
            // address was tapped.
            marker!!.tag = waybillAdd.subWaybillId
            // The camera moves to each marker in turn at zoom 10, so with three addresses the view
            // ends centred on the third one added.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng), 10f))

        } else {
            val markerOptions = MarkerOptions()
            markerOptions.position(LatLng(lat, lng))
                    .title(name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red))

            val marker = mMap.addMarker(markerOptions)
            marker!!.tag = waybillAdd.subWaybillId
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng), 10f))

        }


    }

    /**
     * The event listener being notified the fragment's events.
     */

    interface OnFragmentInteractionListener {
        fun markerClickListener(wayBillAdd: WayBillDeliveryAddresses)
    }

    fun setOnMapFragmentInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Registering this fragment sends info-window taps to onInfoWindowClick.
        googleMap.setOnInfoWindowClickListener(this)
        if (wayBillDeliveryAddresses.isNotEmpty()) {
            for (waybillAdd in wayBillDeliveryAddresses) {
                addTagOnMap(waybillAdd)
            }
        }

    }


    override fun onInfoWindowClick(marker: Marker?) {
        for (waybillA in wayBillDeliveryAddresses) {
            if (marker != null) {
                // The comparison uses equals between subWaybillId and the tag, and the loop stops
                // at the first match, so later addresses with the same id are never reported.
                if (waybillA.subWaybillId == marker.tag) {
                    if (listener != null) {
                        listener!!.markerClickListener(waybillA)
                    }
                    break
                }
            }


        }
    }

    companion object {

        /**
         * The same bundle key is used by newInstance to write the list and by onCreate to read it.
         */
        const val WAY_BIL_DELIVERY_ADDRESS = "WayBillDeliveryAddress"

        @JvmStatic
        fun newInstance(wayBillDeliveryAddress: ArrayList<WayBillDeliveryAddresses>): WayBillMapFragment {
            val fragment = WayBillMapFragment()
            val bundle = Bundle()
            bundle.putSerializable(WAY_BIL_DELIVERY_ADDRESS, wayBillDeliveryAddress)
            fragment.arguments = bundle
            return fragment
        }
    }
}
