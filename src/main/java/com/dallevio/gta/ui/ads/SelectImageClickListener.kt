package com.dallevio.gta.ui.ads

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.dallevio.gta.R

internal class SelectImageClickListener(
    private val item: Pair<String, String>,
    private val index: Int,
    private val fragment: AddAdsInfoFragment,
    private val vgPhoto: ViewGroup?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only an empty slot opens the picker; tapping a filled slot does nothing.
        if (TextUtils.isEmpty(item.second)) {
            // Both slots start the chooser with request code OPEN_GALLERY, so this flag is the only record of
            // whether the main slot asked.
            AddAdsInfoFragment.callImageMain = index == 0
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            fragment.startActivityForResult(
                Intent.createChooser(intent, fragment.getString(R.string.select_item)),
                AddAdsInfoFragment.OPEN_GALLERY
            )
        }
    }
}
