/*
 * Applies a picked category type: shows its name in the field, keeps it as the field's tag and
 * stores it as postType.
 */
package com.dallevio.gta.ui.ads

import android.widget.EditText
import com.dallevio.gta.bean.CategoryDataType
import uz.mold.dialog.Command

class CategoryOptionCommand(
    private val type: CategoryDataType,
    private val etType: EditText
): Command {
    override fun apply() {
        etType.setText(type.name)
        etType.tag = type
        AddAdsInfoFragment.postType = type
    }
}
