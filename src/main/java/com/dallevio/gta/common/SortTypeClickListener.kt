/*
 * On click, opens a popup of sort options with a select-all entry first, whose key is empty.
 * Picking an option stores its key on the fragment and updates the target's value label.
 */
package com.dallevio.gta.common

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.dallevio.gta.R
import uz.mold.dialog.CommandFacade
import uz.mold.dialog.Dialog

internal class SortTypeClickListener(
    private val fragment: FilterFragment,
    private val items: List<Pair<String, String>>,
    private val targetView: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        Dialog.popup().option(
            listOf(Pair("", fragment.getString(R.string.select_all))) + items,
            object : CommandFacade<Pair<String, String>> {
                // Options are shown by their second component; the first component is the key
                // stored when the option is picked.
                override fun getName(item: Pair<String, String>): CharSequence {
                    return item.second
                }

                override fun getIcon(item: Pair<String, String>): Any {
                    return R.mipmap.ic_launcher
                }

                override fun apply(item: Pair<String, String>) {
                    fragment.requestFilterResultNumber()
                    fragment.sortTypeSelect = item.first
                    // An empty key, as from the select-all entry, shows the select-item
                    // placeholder instead of the option name.
                    targetView.findViewById<TextView>(R.id.tv_value).text =
                        if (TextUtils.isEmpty(fragment.sortTypeSelect)) fragment.getString(R.string.select_item) else item.second
                }
            }
        ).show(targetView.findViewById(R.id.tv_value))
    }

}
