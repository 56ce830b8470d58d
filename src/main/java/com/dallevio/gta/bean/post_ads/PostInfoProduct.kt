/*
 * Holds one product's fields and builds its photo list. The offer flags are booleans, while the
 * other scalar values are strings.
 */
package com.dallevio.gta.bean.post_ads

class PostInfoProduct(
    val id: String,
    val name: String,
    val description: String,
    val warranty: String,
    val mileage: String,
    val mainImage: String,
    val price: String,
    val addedAt: String,
    val city : String,
    val colored_offer : Boolean,
    val special_offer : Boolean,
    val viewed : String,
    val otherImages: List<String>?,
    val delivery: String,
    val phone_viewed : String,
    val status : String,
    val owner: PostInfoOwner,
    val mainOptions: List<PostInfoMainOption>?
) {
    /**
     * Builds a fresh list with mainImage first, followed by any otherImages in their order.
     */
    fun getPhotos() : List<String>{
        val list = arrayListOf<String>()
        list.add(mainImage)
        // If otherImages is null, this is skipped and the list has one item.
        otherImages?.let {
            list.addAll(it)
        }
        return list
    }
}
