/*
 * Holds the paging counts for a page of favorites, all kept as strings.
 */
package com.dallevio.gta.bean.favorite

class FavoriteMeta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String
)
