package com.dallevio.gta.ui.ads

import android.view.View
import android.view.ViewGroup
import com.dallevio.gta.R
import uz.mold.dialog.Dialog
import uz.mold.dialog.DialogUtil

internal class DeleteImageClickListener(
    private val item: Pair<String, String>,
    private val index: Int,
    private val fragment: AddAdsInfoFragment,
    private val vgPhoto: ViewGroup?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Paths starting with "http" are images already on the server, so removal asks for
        // confirmation and is handed to ReloadImagesDeleteCommand; local picks are dropped at once.
        if (item.second.startsWith("http")) {
            Dialog.alert()
                .title(fragment.getString(R.string.delete_image))
                .message(fragment.getString(R.string.delete_image_message))
                .negative(R.string.no, DialogUtil.NOOP)
                .positive(
                    fragment.getString(R.string.yes_delete),
                    ReloadImagesDeleteCommand(index, item, fragment)
                )
                .show(fragment.activity)
        } else {
            // Index 0 is the main slot; other images are removed from otherImage by path value,
            // not by position.
            if (index == 0) {
                AddAdsInfoFragment.mainImage = ""
            } else {
                AddAdsInfoFragment.otherImage.remove(item.second)
            }
            fragment.reloadImages()
        }
    }
}
