package com.dallevio.gta.bean

/**
 * Model entry of a brand; like WikiBrandDataList without the logo. id is the lineup id of wikiInfo.
 */
class WikiModelDataList(
    val id: String,
    val name: String
)
