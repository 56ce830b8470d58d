/*
 * Carries a product list and paging meta, and either may be null.
 */
package com.dallevio.gta.bean.post_ads

class PostInfo(
    val data: List<PostInfoProduct>?,
    val meta : PostInfoMeta?
)
