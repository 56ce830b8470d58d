/*
 * Binds category rows that show a name and a Picasso-loaded icon, fetched from a fixed host plus
 * the item's icon path. A tap on a row passes that row's CategoryDataList to the caller's
 * clickListener. Rows share one layout. Each row shows its divider except the final one: with
 * three items, rows 0 and 1 keep it and row 2 hides it.
 */
package com.dallevio.gta.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryDataList
import com.squareup.picasso.Picasso

class DashboardCategoryAdapter(
    val items: List<CategoryDataList>,
    val clickListener: (CategoryDataList) -> Unit
) : RecyclerView.Adapter<DCHolder>() {
    /**
     * The Int parameter is the view type; it is ignored because every row inflates the same
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, index: Int): DCHolder =
        DCHolder(View.inflate(parent.context, R.layout.dashboard_category_item, null))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: DCHolder, index: Int) {
        val item = items[index]

        holder.view.findViewById<TextView>(R.id.tv_title).text = item.name
        Picasso.get().load("http://gta.example" + item.icon).into(holder.view.findViewById<ImageView>(R.id.iv_image))
        // The listener captures this bind's item, so a rebound holder reports its new item.
        holder.view.setOnClickListener {
            clickListener.invoke(item)
        }

        // Recycled holders must get their divider back unless they show the last item
        holder.view.findViewById<View>(R.id.divider).visibility = if (index == items.size - 1) View.GONE else View.VISIBLE
    }
}
