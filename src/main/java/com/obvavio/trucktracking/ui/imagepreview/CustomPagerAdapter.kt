/*
 * Pages a mutable list of image Uris in a ViewPager, loading each one into an inflated ZoomImage
 * with Glide. The object handed back to ViewPager for a page is the view itself, and
 * isViewFromObject and destroyItem rely on that. add, addAll and removeAt each change the list and
 * then call notifyDataSetChanged, and getItemPosition makes that call rebuild every page.
 */
package com.obvavio.trucktracking.ui.imagepreview

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.ui.views.ZoomImage

class CustomPagerAdapter(private val mContext: Context) : PagerAdapter() {

    val list: MutableList<Uri> = mutableListOf()

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)

        // Inflate the image view
        val layout = inflater.inflate(R.layout.image_zoom, collection, false) as ZoomImage

        // Glide is bound to the page view's context and fills the ZoomImage once the image loads.
        Glide.with(layout.context).load(list[position]).into(layout)

        // Add the layout to the ViewPager
        collection.addView(layout)

        return layout
    }

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount() = list.size

    /**
     * Every page is rebuilt on a change, so a removed image leaves no page behind.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    fun add(uri: Uri) {
        list.add(uri)
        notifyDataSetChanged()
    }

    fun addAll(uris: List<Uri>) {
        list.addAll(uris)
        notifyDataSetChanged()
    }

    /**
     * An index outside the list throws, as MutableList.removeAt does.
     */
    fun removeAt(position: Int) {
        list.removeAt(position)
        notifyDataSetChanged()
    }
}
