/*
 * Applies a pick from one option group. optionSelect holds at most one item per group id: a normal
 * pick sets it and the all entry removes it. A new count is then requested and the label updated.
 */
package com.dallevio.gta.common

import android.text.TextUtils
import android.widget.TextView
import com.dallevio.gta.R
import com.dallevio.gta.bean.filter.FilterOptionItem
import uz.mold.dialog.CommandFacade

class FilterFragmentOptionSelect internal constructor(
        private val click: FilterFragmentOptionClick
) : CommandFacade<FilterOptionItem> {
    override fun getIcon(item: FilterOptionItem): Any {
        return R.mipmap.ic_launcher
    }

    override fun getName(item: FilterOptionItem): CharSequence {
        return item.name
    }

    override fun apply(item: FilterOptionItem) {
        // A second pick in the same group replaces the first one under group_id.
        if (TextUtils.isEmpty(item.id)) {
            click.fragment.optionSelect.remove(click.group.group_id)
        } else {
            click.fragment.optionSelect.put(click.group.group_id, item)
        }
        click.fragment.requestFilterResultNumber()
        click.anchor.findViewById<TextView>(R.id.tv_value).text = if (TextUtils.isEmpty(item.id)) click.fragment.getString(R.string.select_item) else item.name
    }

}
