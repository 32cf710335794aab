/*
 * Binds each WayBillDeliveryAddresses to a list row that shows the name, the delivery type, the
 * formatted date with the time, and either a completed label or a next arrow. Which of the last
 * two appears depends on the item's status. Rows are read from mValues by position, and
 * getItemCount returns the size of mValues. Clicks on the row or on the arrow pass the item to the
 * optional listener. When the listener is null, taps do nothing.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillListing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable

/**
 * [RecyclerView.Adapter] that can display a [WayBillDeliveryAddresses] and makes a call to the
 * specified [WayBillListingFragment.OnListFragmentInteractionListener].
 *
 */
class WayBillListingRecyclerViewAdapter(
        private val mValues: List<WayBillDeliveryAddresses>,
        private val mListener: WayBillListingFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<WayBillListingRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.way_bill_delivery_addresse_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // Typefaces are set again on every bind, so recycled rows always use the application
        // fonts.
        holder.titleTextView.typeface = UIApplication.boldTypeFace
        holder.descriptionTextView.typeface = UIApplication.defaultTypeFace
        holder.completedWayBillTextView.typeface = UIApplication.defaultTypeFace
        holder.dateTextView.typeface = UIApplication.defaultTypeFace

        with(holder.mView) {
            // Joins the date from GlobalVariable.dateFormat and the raw deliveryTime with one
            // space.
            holder.dateTextView.text = GlobalVariable.dateFormat(item.deliveryDate) + " "+ item.deliveryTime
            findViewById<TextView>(R.id.titleTextView).text = item.name
            findViewById<TextView>(R.id.descriptionTextView).text = item.deliveryType

            // Both branches set both views because a recycled row keeps the visibility from its
            // last item. A Done_Invoice_Uploaded row shows the completed label without an arrow,
            // and every other status shows the arrow.
            if(item.status == Constants.DeliveryAddressWaybillStatus.Done_Invoice_Uploaded.value){
                findViewById<TextView>(R.id.completedWayBillTextView).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.nextArrowImageView).visibility = View.GONE
            }
            else{
                findViewById<TextView>(R.id.completedWayBillTextView).visibility = View.GONE
                findViewById<ImageButton>(R.id.nextArrowImageView).visibility = View.VISIBLE
            }

            // The ImageButton is clickable and handles its own taps, so it needs its own listener
            // next to the row's listener. Each bind replaces both listeners, so a recycled row
            // reports its current item.
            findViewById<ImageButton>(R.id.nextArrowImageView).setOnClickListener { mListener?.onListFragmentInteraction(item) }
            setOnClickListener {
                mListener?.onListFragmentInteraction(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleTextView: TextView = mView.findViewById(R.id.titleTextView)
        val descriptionTextView: TextView = mView.findViewById(R.id.descriptionTextView)
        val completedWayBillTextView : TextView = mView.findViewById(R.id.completedWayBillTextView)
        val dateTextView : TextView = mView.findViewById(R.id.dateTextView)
        /**
         * The cast requires this view to be an ImageButton, which matches the
         * findViewById<ImageButton> lookups in onBindViewHolder.
         */
        val nextArrowImageView : ImageView = mView.findViewById(R.id.nextArrowImageView) as ImageButton
    }
}
