package com.dallevio.gta.bean

/**
 * Holds the same three string counts as Meta, declared as a separate type.
 */
class WikiBrandMeta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String
)
