/*
 * Holds dealer entries with nullable Meta counts (total, per page, page count); either may be
 * null.
 */
package com.dallevio.gta.bean

class CategoryDealerData(
    val data: List<CategoryDealerList>?,
    val meta: Meta?
)
