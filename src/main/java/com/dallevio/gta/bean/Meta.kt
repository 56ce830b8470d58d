package com.dallevio.gta.bean

/**
 * Three counts, all held as strings, so arithmetic needs conversion first.
 */
class Meta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String
)
