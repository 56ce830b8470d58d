/*
 * Pairs a category type's slug with its name; neither may be null.
 */
package com.dallevio.gta.bean

class CategoryDataType(
    val slug: String,
    val name: String
)
