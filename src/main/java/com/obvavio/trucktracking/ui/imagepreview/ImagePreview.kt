/*
 * Fragment that shows the Uris passed under the "listOfUris" argument in a swipeable pager.
 * onViewCreated first builds a CustomPagerAdapter and fills it with those Uris. It then attaches
 * the adapter to the ViewPager in the inflated layout.
 */
package com.obvavio.trucktracking.ui.imagepreview

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.ui.BaseFragment

class ImagePreview : BaseFragment() {
    lateinit var adapter: CustomPagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CustomPagerAdapter(requireContext())

        // If the arguments or the list are missing, the adapter stays empty and the pager shows no
        // pages.
        val uriList = arguments?.getParcelableArrayList<Uri>("listOfUris")
        uriList?.forEach {
            adapter.add(it)
        }

        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = adapter

        // The delete icon only triggers the activity's back handling and leaves the adapter's list
        // unchanged.
        requireView().findViewById<AppCompatImageView>(R.id.delete).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }
}
