package com.dallevio.gta.bean

/**
 * Wraps a nullable list of WikiModelDataList entries; callers must handle a null list.
 */
class WikiModelData(
    val data: List<WikiModelDataList>?
)
