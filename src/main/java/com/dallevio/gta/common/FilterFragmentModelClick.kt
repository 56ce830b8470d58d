/*
 * Handles a click on the model field. While filterModel is null, it only calls fragment.loadModel
 * and shows nothing. Otherwise it shows the models after an all-models entry with an empty id, and
 * FilterFragmentModelSelect handles the pick.
 */
package com.dallevio.gta.common

import android.view.View
import com.dallevio.gta.R
import com.dallevio.gta.bean.filter.FilterLineupList
import uz.mold.dialog.Dialog

internal class FilterFragmentModelClick(
        val fragment: FilterFragment,
        val anchor: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (fragment.filterModel == null) {
            fragment.loadModel()
        } else {
            Dialog.popup().option(
                    listOf(FilterLineupList("", fragment.getString(R.string.select_all))) + fragment.filterModel!!.data,
                    FilterFragmentModelSelect(this)
            ).show(anchor.findViewById<View>(R.id.tv_value))
        }
    }

}
