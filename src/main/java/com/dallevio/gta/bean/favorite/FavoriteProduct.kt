/*
 * Models one favorited product listing with its owner, images and option groups, and getPhotos
 * merges its images into one list.
 */
package com.dallevio.gta.bean.favorite

class FavoriteProduct(
    val id: String,
    val name: String,
    val description: String,
    val warranty: String,
    val mileage: String,
    val mainImage: String,
    val price: String,
    val addedAt: String,
    val city: String,
    val colored_offer: Boolean,
    val special_offer: Boolean,
    val viewed: String,
    val otherImages: List<String>?,
    val delivery: String,
    val owner: FavoriteOwner,
    val mainOptions: List<FavoriteMainOption>?
) {

    /**
     * Builds a new list on every call, so callers can change the result without altering the
     * product.
     */
    fun getPhotos(): List<String> {
        val images = arrayListOf<String>()
        images.add(mainImage)
        // A null otherImages adds nothing, so mainImage always comes first; two extra images give
        // three entries.
        otherImages?.let { images.addAll(otherImages) }
        return images
    }
}
