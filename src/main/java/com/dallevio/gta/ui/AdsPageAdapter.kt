/*
 * Pages a list of relative image paths in a pager. Each page joins a path to a fixed base URL and
 * loads the image with Picasso. Tapping a page opens a full-screen Fresco viewer over every image,
 * starting at the tapped one. The inflated page view is also the pager's key object, so lookup and
 * removal both work on that same view.
 */
package com.dallevio.gta.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.dallevio.gta.R
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.squareup.picasso.Picasso
import com.stfalcon.frescoimageviewer.ImageViewer

class AdsPageAdapter(val items: List<String>) : PagerAdapter() {

    /**
     * Matches because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean = view == o

    override fun getCount(): Int = items.size

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View.inflate(container.context, R.layout.ads_image, null)
        // The stored items lack the base, so the same prefix is added here and again for the
        // viewer list.
        val url = "http://ads.example" + items[position]
        Picasso.get().load(url).into(view.findViewById<ImageView>(R.id.image))
        view.setOnClickListener {
            val builder = GenericDraweeHierarchyBuilder
                    .newInstance(container.resources)
                    .setProgressBarImage(R.drawable.loader)
            // The whole list is prefixed so the viewer can swipe through every image;
            // setStartPosition opens it on this page.
            ImageViewer.Builder(container.context, items.map {  "http://ads.example" + it})
                    .setCustomDraweeHierarchyBuilder(builder)
                    .hideStatusBar(false)
                    .setStartPosition(position)
                    .show()
        }
        // The pager needs the view added here; destroyItem later removes this same view.
        container.addView(view)
        return view
    }
}
