/*
 * Shows each WayBill as a RecyclerView row with its identifier, its delivery-address count and a
 * completed/total counter, and passes row taps to one registered listener. Rows read from
 * mDataSet, which starts as the constructor's wayBillList. setNewData replaces that list wholesale
 * and redraws every row. Binding also writes isCompleted back onto each WayBill, so the flag is
 * set only on rows that have been bound. Taps do nothing until setOnItemClickListener has been
 * called.
 */
package com.obvavio.trucktracking.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.model.WayBill

import java.util.ArrayList

class TripListingAdapter(val context: Context, var wayBillList: ArrayList<WayBill>) :
    RecyclerView.Adapter<TripListingAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickListener runs; taps are ignored while it is null.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun wayBillClickListener(wayBill: WayBill)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Starts as the same list object as wayBillList; setNewData later repoints only this field and
     * leaves wayBillList unchanged.
     */
    var mDataSet: ArrayList<WayBill> =
        wayBillList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripListingAdapter.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.trip_item_view, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount() = mDataSet.size

    /**
     * Looks up the row's child views and sets their typefaces once per inflated row, so binding
     * only fills in text, colour, visibility and clicks.
     */
    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {
        val titleTextView: TextView = mView.findViewById(R.id.titleTextView)
        val wayBillTextView: TextView = mView.findViewById(R.id.wayBillTextView)
        val completedWayBillTextView: TextView = mView.findViewById(R.id.completedWayBillTextView)
        val completeCheckImageView: ImageView = mView.findViewById(R.id.completeCheckImageView)
        val nextArrowImageView: ImageView = mView.findViewById(R.id.nextArrowImageView)

        init {
            titleTextView.typeface = UIApplication.boldTypeFace
            wayBillTextView.typeface = UIApplication.defaultTypeFace
            completedWayBillTextView.typeface = UIApplication.defaultTypeFace
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val wayBillNo = mDataSet[position].identifier
        val totalWayBills = mDataSet[position].wayBillDeliveryAddresses.size.toString()
        val completedWayBills = mDataSet[position].completedDeliveryAddressWaybills

        holder.titleTextView.text = wayBillNo

        // The completed count is compared as text with the address count: "3" against 3 addresses
        // turns the counter green, shows the check and marks the WayBill completed, while "2"
        // greys the counter and hides the check.
        if(mDataSet[position].completedDeliveryAddressWaybills == mDataSet[position].wayBillDeliveryAddresses.size.toString()) {
            holder.completedWayBillTextView.setTextColor(context.getColor(R.color.colorGreen))
            holder.completeCheckImageView.visibility = View.VISIBLE
            mDataSet[position].isCompleted = true
        }
        else{
            holder.completedWayBillTextView.setTextColor(context.getColor(R.color.colorGrey))
            holder.completeCheckImageView.visibility = View.GONE
            mDataSet[position].isCompleted = false
        }
        // With 2 of 3 done this reads "2/3" followed by the completed string.
        holder.completedWayBillTextView.text = "$completedWayBills/$totalWayBills ${context.resources.getString(R.string.completed)}"
        holder.wayBillTextView.text = "$totalWayBills ${context.resources.getString(R.string.waybills)}"

        // The row and the arrow both report the WayBill at the position captured when the row was
        // bound.
        holder.mView.setOnClickListener {
            onItemClickListener?.wayBillClickListener(mDataSet[position])
        }

        holder.nextArrowImageView.setOnClickListener {
            onItemClickListener?.wayBillClickListener(mDataSet[position])
        }

    }

    fun setNewData(data: ArrayList<WayBill>) {
        this.mDataSet = data
        notifyDataSetChanged()
    }
}
