/*
 * Removes one image from the form: index 0 clears the main image, any other index drops that path
 * from otherImage, and then the fragment reloads its images.
 */
package com.dallevio.gta.ui.ads

class ReloadImagesRemoveAction(
    private val index: Int,
    private val item: Pair<*, String>,
    private val fragment: AddAdsInfoFragment
): () -> Unit {
    override fun invoke() {
        if (index == 0)
            AddAdsInfoFragment.mainImage = ""
        else
            AddAdsInfoFragment.otherImage.remove(item.second)
        fragment.reloadImages()
    }
}
