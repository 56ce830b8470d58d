package com.dallevio.gta.bean

/**
 * Holds brand entries and nullable WikiBrandMeta counts; either part may be null.
 */
class WikiBrandData(
    val data: List<WikiBrandDataList>?,
    val meta: WikiBrandMeta?
)
