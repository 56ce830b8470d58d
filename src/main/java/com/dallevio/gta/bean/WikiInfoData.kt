package com.dallevio.gta.bean

/**
 * Wraps a nullable list of WikiInfoDataList entries; callers must handle a null list.
 */
class WikiInfoData(
    val data: List<WikiInfoDataList>?
)
