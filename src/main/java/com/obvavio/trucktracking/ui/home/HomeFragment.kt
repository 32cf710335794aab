/*
 * Shows the user's trips (waybills) in a two-column grid and opens a pager of a tapped waybill's
 * delivery addresses. onCreateView inflates the layout and adds grid spacing. onActivityCreated
 * gets the HomeViewModel, asks it for trips with the stored token, and observes its LiveData. Each
 * tripList emission rebuilds the grid through displayTripListing. A tap goes to
 * launchWayBillPager, which sets the title, marks an unfinished waybill active and navigates with
 * a bundle.
 */
package com.obvavio.trucktracking.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.BaseFragment
import com.obvavio.trucktracking.ui.views.SpacesItemDecoration

class HomeFragment : BaseFragment() {

    private var layoutManager: GridLayoutManager? = null
    private lateinit var homeViewModel: HomeViewModel
    lateinit var recyclerView: RecyclerView
    var tripListingAdapter: TripListingAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.fragment_home, container, false)
        recyclerView = root.findViewById(R.id.recyclerView)
        val largePadding = resources.getDimensionPixelSize(R.dimen.gridSpacing);
        // The small spacing is the gap left between two dimensions; for example, with
        // mainBottomLayout at 80px and buttonBottomLayout at 56px it is 24px.
        val smallPadding = resources.getDimensionPixelSize(R.dimen.mainBottomLayout) - resources.getDimensionPixelSize(R.dimen.buttonBottomLayout);
        recyclerView.addItemDecoration(SpacesItemDecoration(largePadding, smallPadding, true));
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this ViewModel and its LiveData are shared with other
            // fragments of the same activity and outlive this fragment's view. The observers
            // below follow the view, so each view has one set and a destroyed one has none.
            homeViewModel = ViewModelProvider(it).get(HomeViewModel::class.java)

            // With no stored token or no context, no trip request is made here.
            context?.let { context ->
                GlobalVariable.getToken(context)?.let { token -> homeViewModel.getTripsList(token) }
            }

            //Observing live data
            homeViewModel.tripList.observe(viewLifecycleOwner, Observer {
                displayTripListing(it)
            })

            homeViewModel.activeWayBillLiveData.observe(viewLifecycleOwner, Observer {

            })

            // Any emission, whatever its value, triggers logoutAndRestart.
            homeViewModel.logoutAndRestartLiveData.observe(viewLifecycleOwner, Observer {
                logoutAndRestart()
            })

        }
    }

    private fun displayTripListing(tripsResult: ResultsResponse<ArrayList<WayBill>>) {

        // A null or empty list leaves the current grid and adapter as they were, so stale trips
        // are not cleared.
        if (!tripsResult.data.isNullOrEmpty()) {
            // Each non-empty emission replaces both the layout manager and the adapter and
            // re-registers the click listener.
            layoutManager = GridLayoutManager(context, 2)
            tripListingAdapter = context?.let { TripListingAdapter(it, tripsResult.data) }!!
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = tripListingAdapter
            tripListingAdapter!!.setOnItemClickListener(object : TripListingAdapter.OnItemClickListener {
                override fun wayBillClickListener(wayBill: WayBill) {
                    launchWayBillPager(wayBill)
                }
            })
        }
    }

    private fun launchWayBillPager(wayBill: WayBill) {

        setTitle.onTitleSet(wayBill.identifier)

        // Only waybills that are not completed are reported as active; completed ones still open
        // the pager.
        if (!wayBill.isCompleted) {
            context?.let {
                GlobalVariable.getToken(it)?.let { token -> homeViewModel.setActiveWaybill(token, wayBill.id) }
            }
        }

        val mWayBillDeliveryAddress = wayBill.wayBillDeliveryAddresses as ArrayList<WayBillDeliveryAddresses>
        // The destination gets the address list under WAY_BILL_DELIVERY_ADDRESS and the identifier
        // under WAYBILL_NAME.
        val bundle = bundleOf("WAY_BILL_DELIVERY_ADDRESS" to mWayBillDeliveryAddress, "WAYBILL_NAME" to wayBill.identifier)
        // If the fragment has no view, the safe calls skip navigation silently.
        view?.findNavController()?.navigate(R.id.wayBillPagerFragment, bundle)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
