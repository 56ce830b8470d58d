package com.dallevio.gta.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.dallevio.gta.R
import com.squareup.picasso.Picasso

/**
 * Each item is a full URL (the dealer logo, the static map); the pager shows one image page per
 * item.
 */
class DealerPageAdapter(val items: List<String>) : PagerAdapter() {

    /**
     * Works because instantiateItem returns the inflated view itself as the page key.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean = view == o

    override fun getCount(): Int = items.size

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View.inflate(container.context, R.layout.ads_image, null)
        Picasso.get().load(items[position]).into(view.findViewById<ImageView>(R.id.image))
        container.addView(view)
        return view
    }
}
