package com.dallevio.gta.bean

/**
 * A named group whose options list is non-null, holding WikiOption entries.
 */
class WikiOptionGroup(
    val id: String,
    val name: String,
    val options: List<WikiOption>
)
