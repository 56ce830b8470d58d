package com.dallevio.gta.ui.dashboard

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.dallevio.gta.R
import com.squareup.picasso.Picasso

/**
 * Photo pager of a premium dashboard row. Each item is a path on the host the dashboard list
 * loads its photos from; a tap on a page is forwarded to the row, so it opens the ad details.
 */
class MyPageAdapter(val rootView: View, val items: List<String>) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == obj
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View.inflate(container.context, R.layout.dashboard_image_prem, null)
        Picasso.get().load("https://classifieds.example" + items[position]).into(view.findViewById<ImageView>(R.id.image))
        view.setOnClickListener { rootView.callOnClick() }
        container.addView(view)
        return view
    }
}
