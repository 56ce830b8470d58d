/*
 * Supplies a fixed set of intro pages to a ViewPager, each an inflated guide_item view whose image
 * and text are chosen by position. instantiateItem adds the view to the container and returns that
 * same view as the page key. isViewFromObject and destroyItem therefore match and remove the view
 * itself.
 */
package com.dallevio.gta.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.PagerAdapter
import com.dallevio.gta.R

class GuideAdapter(val activity: Activity) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = View.inflate(activity, R.layout.guide_item, null)
        layout.findViewById<ImageView>(R.id.iv_image).setImageResource(getImage(position))
        layout.findViewById<TextView>(R.id.tv_desc).text = getDesc(position)
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        val layout = any as View
        container.removeView(layout)
    }

    override fun isViewFromObject(view: View, any: Any): Boolean = view == any

    /**
     * Must match the five branches in getImage and getDesc; any other position throws
     * UnsupportedOperationException.
     */
    override fun getCount(): Int = 5

    @DrawableRes
    private fun getImage(position: Int) = when (position) {
        0 -> R.drawable.ic_intro1
        1 -> R.drawable.ic_intro2
        2 -> R.drawable.ic_intro3
        // Positions 3 and 4 map to the intro5 and intro4 resources, and getDesc uses the same
        // order, so each image stays paired with its text.
        3 -> R.drawable.ic_intro5
        4 -> R.drawable.ic_intro4
        else -> throw UnsupportedOperationException()
    }

    private fun getDesc(position: Int) = when (position) {
        0 -> activity.getString(R.string.intro1)
        1 -> activity.getString(R.string.intro2)
        2 -> activity.getString(R.string.intro3)
        3 -> activity.getString(R.string.intro5)
        4 -> activity.getString(R.string.intro4)
        else -> throw UnsupportedOperationException()
    }
}
