/*
 * Builds one invoice image row: create inflates the row layout, bind loads the row's Uri into the
 * image with Glide, and the delete icon is public so the adapter can wire its click.
 */
package com.obvavio.trucktracking.ui.wayBillsListingAndMap

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obvavio.trucktracking.R

class ImageViewHolder(val root: View) : RecyclerView.ViewHolder(root) {

    val image: AppCompatImageView = root.findViewById(R.id.invoiceImageView)
    val delete: AppCompatImageView = root.findViewById(R.id.delete)
    fun bind(uri: Uri) {
        Glide.with(image.context).load(uri).into(image)
    }

    companion object {
        fun create(parent: ViewGroup): ImageViewHolder {
            // Inflating with attach set to false lets RecyclerView add the row itself, while
            // parent still supplies the layout params.
            return ImageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.invoice_image_item, parent, false)
            )
        }
    }
}
