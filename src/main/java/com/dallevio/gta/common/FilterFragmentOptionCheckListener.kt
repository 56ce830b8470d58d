/*
 * Each toggle of one option's check box requests a new result count from the fragment, and then
 * updates the shared map.
 */
package com.dallevio.gta.common

import android.view.ViewGroup
import android.widget.CompoundButton
import com.dallevio.gta.bean.filter.FilterOptionItem

/**
 * Keeps options, keyed by option id, in step with each check box.
 */
internal class FilterFragmentOptionCheckListener(
        private val filterItem: FilterOptionItem,
        private val fragment: FilterFragment,
        private val options: HashMap<String, FilterOptionItem>,
        private val group: ViewGroup
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        fragment.requestFilterResultNumber()
        if (isChecked) {
            // Checking twice only overwrites the same entry, and removing an id that is not there
            // changes nothing.
            options.put(filterItem.id, filterItem)
        } else {
            options.remove(filterItem.id)
        }
    }
}
