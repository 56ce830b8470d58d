/*
 * Holds one brand's id, name and logo, each a non-null string.
 */
package com.dallevio.gta.bean.post_ads

class PostBrandList(
    val id: String,
    val name: String,
    val logo : String
)
