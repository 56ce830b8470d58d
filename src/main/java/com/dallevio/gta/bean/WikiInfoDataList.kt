package com.dallevio.gta.bean

/**
 * One entry tied to a brand by brand_id, with a nullable list of option groups.
 */
class WikiInfoDataList(
    val id:String,
    val brand_id:String,
    val name:String,
    val description:String,
    val image:String,
    val performances: List<WikiMainOption>?
)
