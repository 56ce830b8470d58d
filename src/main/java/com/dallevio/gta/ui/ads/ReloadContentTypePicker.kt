/*
 * Opens a bottom sheet titled select_item that lists every type of the fragment's category;
 * picking one runs CategoryOptionCommand on etType, so category and its types must be non-null.
 */
package com.dallevio.gta.ui.ads

import android.widget.EditText
import com.dallevio.gta.R
import uz.mold.dialog.Dialog

class ReloadContentTypePicker(
    private val fragment: AddAdsInfoFragment,
    private val etType: EditText
): () -> Unit {
    override fun invoke() {
        Dialog.bottomSheet()
            .title(fragment.getString(R.string.select_item))
            .also {
                fragment.category!!.types!!.map { t -> it.option(t.name, CategoryOptionCommand(t, etType)) }
            }.show(fragment.activity!!)
    }
}
