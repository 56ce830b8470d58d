package com.dallevio.gta.bean

/**
 * One entry whose name, short, text and image may be null; id and addedAt may not.
 */
class NewDataList(
    val id: String,
    val name: String?,
    val short: String?,
    val text: String?,
    val image: String?,
    val addedAt: String
)
