package com.dallevio.gta.ui.ads

import uz.mold.dialog.Command

class ReloadImagesDeleteCommand(
    private val index: Int,
    private val item: Pair<*, String>,
    private val fragment: AddAdsInfoFragment
): Command {
    override fun apply() {
        // The API has no call to delete the main photo (index 0): it is cleared on the form as a
        // picked one is, and a new pick replaces it on save.
        if (index == 0) return ReloadImagesRemoveAction(index, item, fragment).invoke()
        // Picks the last stored image whose img ends the shown path.
        val image = AddAdsInfoFragment.postEdit!!.data.otherImages?.findLast { item.second.endsWith(it.img) }
        // Valid only when editing, since edtPostId and the match must be non-null.
        fragment.deleteImage(AddAdsInfoFragment.edtPostId!!, image!!.id, ReloadImagesRemoveAction(index, item, fragment))
    }
}
