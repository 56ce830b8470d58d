package com.dallevio.gta.bean

/**
 * Wraps a nullable list of WikiCategoryDataList entries; callers must handle a null list.
 */
class WikiCategoryData(
    val data: List<WikiCategoryDataList>?
)
