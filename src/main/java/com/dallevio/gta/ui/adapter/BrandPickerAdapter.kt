/*
 * Fills a RecyclerView with brand rows for a FilterFragment, which owns the selection state. Each
 * bound row loads the brand logo with Picasso from a fixed host plus the brand's logo path. It
 * shows a badge when the fragment reports the brand as selected. Taps go back to the fragment
 * through selectBrand.
 */
package com.dallevio.gta.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dallevio.gta.R
import com.dallevio.gta.bean.filter.FilterBrandList
import com.dallevio.gta.common.FilterFragment
import com.squareup.picasso.Picasso

class BrandPickerAdapter(
    val fragment: FilterFragment,
    val items: List<FilterBrandList>
) : RecyclerView.Adapter<FilterHolder>() {

    var selectedIndex : Int? = null

    override fun onCreateViewHolder(v: ViewGroup, p1: Int): FilterHolder =
        FilterHolder(View.inflate(v.context, R.layout.z_filter_brand_item, null))

    override fun getItemCount(): Int = items.size

    private fun selectBrand(index: Int) {
        // takeIf gives null when the brand is already selected, so tapping a selected brand calls
        // pickBrand(null) rather than passing the brand again.
        fragment.pickBrand(items[index].takeIf { !fragment.isBrandSelected(it) })
    }

    override fun onBindViewHolder(holder: FilterHolder, index: Int) {
        val brand = items[index]
        val view = holder.itemView

        view.findViewById<View>(R.id.holder).setOnClickListener {
            selectBrand(index)
        }
        Picasso.get().load("http://gta.example" + brand.logo).into(view.findViewById<ImageView>(R.id.iv_brand_logo))
        // Visibility is set both ways because recycled holders may still carry another brand's
        // badge.
        view.findViewById<View>(R.id.iv_selected_badge).visibility = if (fragment.isBrandSelected(items[index])) View.VISIBLE else View.GONE
    }
}
