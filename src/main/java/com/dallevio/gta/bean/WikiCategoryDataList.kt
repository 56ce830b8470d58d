package com.dallevio.gta.bean

/**
 * One category entry whose id, name and icon are all non-null strings.
 */
class WikiCategoryDataList(
    val id:String,
    val name:String,
    val icon:String
)
