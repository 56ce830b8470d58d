/*
 * Handles a click on the sort field by showing (value, label) pairs after an all entry with an
 * empty value. FilterFragmentSortSelect handles the pick.
 */
package com.dallevio.gta.common

import android.view.View
import com.dallevio.gta.R
import uz.mold.dialog.Dialog

internal class FilterFragmentSortClick(
        val fragment: FilterFragment,
        val items: List<Pair<String, String>>,
        val anchor: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        Dialog.popup().option(
                listOf<Pair<String, String>>(Pair("", fragment.getString(R.string.select_all))) + items,
                FilterFragmentSortSelect(this)
        ).show(anchor.findViewById<View>(R.id.tv_value))
    }

}
