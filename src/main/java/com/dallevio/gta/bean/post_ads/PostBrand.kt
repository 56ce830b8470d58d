/*
 * Wraps a non-null list of PostBrandList entries in data.
 */
package com.dallevio.gta.bean.post_ads

class PostBrand(
    val data: List<PostBrandList>
)
