/*
 * Handles a click on one option group's field by showing that group's options after an all entry
 * with an empty id. FilterFragmentOptionSelect handles the pick.
 */
package com.dallevio.gta.common

import android.view.View
import com.dallevio.gta.R
import com.dallevio.gta.bean.filter.FilterOptionItem
import com.dallevio.gta.bean.filter.FilterOptionList
import uz.mold.dialog.Dialog

internal class FilterFragmentOptionClick(
        val fragment: FilterFragment,
        val group: FilterOptionList,
        val anchor: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        Dialog.popup().option(
                listOf(FilterOptionItem("", fragment.getString(R.string.select_all))) + group.options,
                FilterFragmentOptionSelect(this)
        ).show(anchor.findViewById<View>(R.id.tv_value))
    }

}
