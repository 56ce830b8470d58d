/*
 * Holds one record's editable values. The ids, price and km are strings, while otherImages,
 * options and translations may be null and need checks before use.
 */
package com.dallevio.gta.bean.post_ads

class PostEditInfo(
    val id: String,
    val category_id: String,
    val brand_id: String,
    val lineup_id: String,
    val price: String,
    val status: String,
    val created_at: String,
    val km: String,
    val currency: String,
    val type: String,
    val colored_offer: String,
    val special_offer: String,
    val mainImage: String,
    val otherImages: List<PostImage>?,
    val options: List<String>?,
    val translations: PostTr?
)
