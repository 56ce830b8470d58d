package com.dallevio.gta.bean

/**
 * One brand entry whose id, name and logo are all non-null strings.
 */
class WikiBrandDataList(
    val id:String,
    val name:String,
    val logo:String
)
