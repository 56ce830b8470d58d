/*
 * Holds category entries; the list defaults to empty when omitted but may still be null.
 */
package com.dallevio.gta.bean

class CategoryData(
    val data: List<CategoryDataList>? = emptyList()
)
