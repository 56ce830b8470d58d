/*
 * One subcategory entry with id, name and icon strings and a non-null hasChild flag.
 */
package com.dallevio.gta.bean

class CategoryDataSubCategory(
    val id: String,
    val name: String,
    val icon: String,
    val hasChild: Boolean
)
