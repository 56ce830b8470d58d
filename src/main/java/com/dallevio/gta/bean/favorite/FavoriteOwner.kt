/*
 * Describes a product's owner; hasPhone is its only non-string field.
 */
package com.dallevio.gta.bean.favorite

class FavoriteOwner(
    val id: String,
    val type: String,
    val name: String,
    val hasPhone: Boolean
)
