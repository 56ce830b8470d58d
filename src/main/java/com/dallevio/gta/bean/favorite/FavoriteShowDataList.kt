/*
 * Holds a page's products together with the categories offered for filtering them.
 */
package com.dallevio.gta.bean.favorite

class FavoriteShowDataList(
    val products: List<FavoriteProduct>,
    val filter_categories: List<FavoriteCategoryDataList>
)
