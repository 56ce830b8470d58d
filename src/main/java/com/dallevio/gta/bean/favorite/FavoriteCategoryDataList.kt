/*
 * Describes one filter category; icon defaults to an empty string when the constructor is called
 * without it.
 */
package com.dallevio.gta.bean.favorite

class FavoriteCategoryDataList(
    val id: String,
    val name: String,
    val icon: String? = ""
)
