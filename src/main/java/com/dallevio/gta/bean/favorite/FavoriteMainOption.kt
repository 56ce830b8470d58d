/*
 * Wraps the one required option group of a favorite product.
 */
package com.dallevio.gta.bean.favorite

class FavoriteMainOption(
    val group: FavoriteMainOptionGroup
)
