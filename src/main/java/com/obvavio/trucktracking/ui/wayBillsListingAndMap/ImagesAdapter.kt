/*
 * Backs a RecyclerView of image Uris kept in a mutable list. add, removeAt and disableDelete
 * change state and then redraw every row. Each bind wires the delete icon to the owner's callback
 * and a row tap to navigation into an image preview.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obvavio.trucktracking.R

class ImagesAdapter(private val onDelete: (position: Int) -> Unit) :
    RecyclerView.Adapter<ImageViewHolder>() {
    val list: MutableList<Uri> = mutableListOf()
    private var deleteDisabled = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {

        holder.bind(list[position])
        // The position is the one captured at bind time; the full redraws after add and removeAt
        // rebind the rows so it matches the list again.
        holder.delete.setOnClickListener {
            onDelete(position)
        }
        holder.root.setOnClickListener {
            // Each row tap sends the whole list, not only the tapped Uri.
            val args = bundleOf("listOfUris" to list)
            it.findNavController().navigate(R.id.imagePreview, args)
        }
        // This is set on every bind because recycled holders keep their previous visibility.
        holder.delete.visibility = if (deleteDisabled) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun add(uri: Uri) {
        list.add(uri)
        notifyDataSetChanged()
    }

    fun addAll(uris: List<Uri>) {
        // This call does not notify the adapter, so nothing on screen redraws here.
        list.addAll(uris)
    }

    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Hides the delete icon on every row from now on; no method here turns it back on.
     */
    fun disableDelete() {
        this.deleteDisabled = true
        notifyDataSetChanged()
    }

    fun clear() {
        this.list.clear()
    }
}
