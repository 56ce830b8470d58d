/*
 * Applies a picked model: it stores the model, or null for the all-models entry, then updates the
 * label and drops the chosen options and the loaded option data. It then either reloads the filter
 * or loads the new model's options.
 */
package com.dallevio.gta.common

import android.text.TextUtils
import android.widget.TextView
import com.dallevio.gta.R
import com.dallevio.gta.bean.filter.FilterLineupList
import uz.mold.dialog.CommandFacade

class FilterFragmentModelSelect internal constructor(
        private val click: FilterFragmentModelClick
) : CommandFacade<FilterLineupList> {

    override fun getIcon(item: FilterLineupList): Any {
        return R.mipmap.ic_launcher
    }

    override fun getName(item: FilterLineupList): CharSequence {
        return item.name
    }

    override fun apply(item: FilterLineupList) {
        click.fragment.requestFilterResultNumber()
        click.fragment.modelSelect = if (TextUtils.isEmpty(item.id)) null else item
        click.anchor.findViewById<TextView>(R.id.tv_value).text = if (TextUtils.isEmpty(item.id)) click.fragment.getString(R.string.select_item) else click.fragment.modelSelect!!.name
        // A new model invalidates the options chosen for the previous one.
        click.fragment.optionSelect.clear()
        click.fragment.filterOptions = null
        // Null means the empty-id entry was picked, so there is no model whose options could be
        // loaded.
        if (click.fragment.modelSelect == null) {
            click.fragment.reloadFilter()
        } else {
            click.fragment.loadOptions()
        }
    }

}
