/*
 * Applies a sort pick: the popup shows each pair's second part, the first part is stored as
 * fragment.sortSelect, and a new result count is requested.
 */
package com.dallevio.gta.common

import android.text.TextUtils
import android.widget.TextView
import com.dallevio.gta.R
import uz.mold.dialog.CommandFacade

class FilterFragmentSortSelect internal constructor(
        private val click: FilterFragmentSortClick
) : CommandFacade<Pair<String, String>> {
    override fun getIcon(item: Pair<String, String>): Any {
        return R.mipmap.ic_launcher
    }

    override fun getName(item: Pair<String, String>): CharSequence {
        return item.second
    }

    override fun apply(item: Pair<String, String>) {
        click.fragment.requestFilterResultNumber()
        click.fragment.sortSelect = item.first
        // An empty value, as in the leading all entry, shows the select_item string instead of the
        // pair's label.
        click.anchor.findViewById<TextView>(R.id.tv_value).text = if (TextUtils.isEmpty(click.fragment.sortSelect)) click.fragment.getString(R.string.select_item) else item.second
    }

}
