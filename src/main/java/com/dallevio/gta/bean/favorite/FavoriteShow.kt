/*
 * Pairs one nullable page of favorites with its nullable paging counts.
 */
package com.dallevio.gta.bean.favorite

class FavoriteShow(
    val data: FavoriteShowDataList?,
    val meta: FavoriteMeta?
)
