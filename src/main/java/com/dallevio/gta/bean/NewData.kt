package com.dallevio.gta.bean

/**
 * Wraps a nullable list of NewDataList entries; callers must handle a null list.
 */
class NewData(
    val data: List<NewDataList>?
)
