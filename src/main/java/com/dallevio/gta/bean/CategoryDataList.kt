/*
 * One category whose optional fields default to false, an empty string or an empty list.
 */
package com.dallevio.gta.bean

class CategoryDataList(
    val id: String,
    val name: String,
    val isService: Boolean? = false,
    val isSpecial: Boolean? = false,
    val icon: String? = "",
    val types: List<CategoryDataType>? = emptyList(),
    val subCats: List<CategoryDataSubCategory>? = emptyList()
)
