/*
 * Shows a vertical list of waybill delivery addresses handed in through the fragment's arguments
 * and passes a tapped address to a registered listener. newInstance stores the list in the
 * arguments bundle as a Serializable, and onCreate reads it back. onCreateView builds the
 * RecyclerView with its spacing, and onActivityCreated attaches the adapter. The listener has to
 * be set before onActivityCreated runs, because the adapter gets the listener's value at that
 * moment.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillListing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.ui.BaseFragment
import com.obvavio.trucktracking.ui.views.SpacesItemDecoration

class WayBillListingFragment : BaseFragment() {

    private var listener: OnListFragmentInteractionListener? = null
    lateinit var recyclerView: RecyclerView

    /**
     * Starts empty, so the adapter still gets a valid list when the fragment has no arguments.
     */
    var wayBillDeliveryAddresses = arrayListOf<WayBillDeliveryAddresses>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            wayBillDeliveryAddresses.clear()
            // Takes the list that newInstance stored under WAY_BIL_DELIVERY_ADDRESS.
            wayBillDeliveryAddresses = it.getSerializable(WAY_BIL_DELIVERY_ADDRESS)  as ArrayList<WayBillDeliveryAddresses>

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_waybill_delivery_address_listing, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.linearSpacing)
        // The bottom space is the difference of two dimensions; for example, 80px and 48px give
        // 32px.
        val bottomSpacing: Int =
            resources.getDimensionPixelSize(R.dimen.mainBottomLayout) - resources.getDimensionPixelSize(R.dimen.buttonBottomLayout)
        recyclerView.addItemDecoration(SpacesItemDecoration(spacingInPixels, bottomSpacing, false))
        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter keeps the listener as it is here, so a later call to
        // setOnListingFragmentInteractionListener does not reach this adapter.
        val adapter = WayBillListingRecyclerViewAdapter(wayBillDeliveryAddresses, listener)
        recyclerView.adapter = adapter
    }

    fun setOnListingFragmentInteractionListener(listener : OnListFragmentInteractionListener){
        this.listener = listener
    }

    /**
     * Callback invoked when a delivery address in the listing is selected.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(wayBillDeliveryAddresses: WayBillDeliveryAddresses)
    }

    companion object {

        const val WAY_BIL_DELIVERY_ADDRESS = "WayBillDeliveryAddress"

        /**
         * Putting the list in the arguments bundle lets Android restore it when it recreates the
         * fragment.
         */
        @JvmStatic
        fun newInstance(wayBillDeliveryAddress: ArrayList<WayBillDeliveryAddresses>): WayBillListingFragment {
            val fragment = WayBillListingFragment()
            val args = Bundle()
            args.putSerializable(WAY_BIL_DELIVERY_ADDRESS, wayBillDeliveryAddress)
            fragment.arguments = args
            return fragment
        }
    }
}
