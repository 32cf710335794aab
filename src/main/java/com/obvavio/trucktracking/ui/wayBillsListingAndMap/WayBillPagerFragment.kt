/*
 * Hosts a two-tab switch between a list and a map of a waybill's delivery addresses. onCreateView
 * inflates the layout and wires each tab to restyle both tabs and then launch the matching view
 * with the address list. onActivityCreated then reads the addresses and waybill name from the
 * arguments, selects the list tab by a simulated click and sets the title. The addresses must be
 * read before any tab click, since both click handlers use that lateinit field.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.ui.BaseFragment

/**
 * Use the [WayBillPagerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WayBillPagerFragment : BaseFragment() {

    /**
     * This is assigned only in onActivityCreated from the "WAY_BILL_DELIVERY_ADDRESS" argument,
     * and reading it earlier throws.
     */
    lateinit var wayBillDeliveryAddresses: ArrayList<WayBillDeliveryAddresses>
    lateinit var wayBillName: String
    private var listener: OnFragmentInteractionListener? = null
    lateinit var listViewTextView: TextView
    lateinit var mapTextView: TextView
    lateinit var container: FrameLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        containerViewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_way_bill_pager, containerViewGroup, false)
        container = view.findViewById(R.id.container)

        listViewTextView = view.findViewById(R.id.listViewTextView)
        listViewTextView.typeface = UIApplication.semiBoldTypeFace

        listViewTextView.setOnClickListener {
            drawWayBillAddressLitingClickedLayout()
            launchListingFragment(wayBillDeliveryAddresses)
        }

        mapTextView = view.findViewById(R.id.mapTextView)
        mapTextView.typeface = UIApplication.semiBoldTypeFace
        mapTextView.setOnClickListener {
            drawMapViewClickedLayout()
            launchMapFragment(wayBillDeliveryAddresses)

        }

        return view
    }

    /**
     * The selected tab gets the white rounded background and blue text, and the other tab goes
     * transparent with white text; drawMapViewClickedLayout is the mirror image.
     */
    private fun drawWayBillAddressLitingClickedLayout() {
        listViewTextView.setBackgroundResource(R.drawable.rounded_corner_white_buttons)
        listViewTextView.setTextColor(ContextCompat.getColor(listViewTextView.context, R.color.colorBlue))
        mapTextView.setBackgroundColor(Color.TRANSPARENT)
        mapTextView.setTextColor(Color.WHITE)


    }

    private fun drawMapViewClickedLayout() {
        mapTextView.setBackgroundResource(R.drawable.rounded_corner_white_buttons)
        mapTextView.setTextColor(ContextCompat.getColor(mapTextView.context, R.color.colorBlue))
        listViewTextView.setBackgroundColor(Color.TRANSPARENT)
        listViewTextView.setTextColor(Color.WHITE)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws if the arguments or the key are missing, because null cannot be cast to
        // a non-null list type.
        wayBillDeliveryAddresses =
            arguments?.getSerializable("WAY_BILL_DELIVERY_ADDRESS") as ArrayList<WayBillDeliveryAddresses>
        // The "" default covers a missing key, so the !! throws only when the fragment has no
        // arguments at all.
        wayBillName = arguments?.getString("WAYBILL_NAME", "")!!

        // This runs the list tab's click handler, which needs the field set above, so it must come
        // after the assignments.
        listViewTextView.performClick()
        setTitle.onTitleSet(wayBillName)
    }

    /**
     * After going back, the highlight returns to the list tab; no listing is launched here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        drawWayBillAddressLitingClickedLayout()
    }

    interface OnFragmentInteractionListener

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment WayBillPagerFragment.
         */
        @JvmStatic
        fun newInstance() =
            WayBillPagerFragment()
    }


}
