/*
 * Shows a read-only list of FilterItem rows, each pairing a filter's title with the label of its
 * current selection. The adapter sets no click handling, and rows change only when a new list is
 * supplied.
 */
package com.dallevio.gta.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallevio.gta.R

class FilterAdapter(val items: List<FilterItem>) : RecyclerView.Adapter<FilterHolder>() {
    override fun onCreateViewHolder(v: ViewGroup, p1: Int): FilterHolder =
        FilterHolder(View.inflate(v.context, R.layout.z_filter_item, null))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FilterHolder, index: Int) {
        val item = items[index]
        val view = holder.itemView

        view.findViewById<TextView>(R.id.tv_title).text = item.title
        view.findViewById<TextView>(R.id.tv_value).text = item.selectTitle
    }
}
