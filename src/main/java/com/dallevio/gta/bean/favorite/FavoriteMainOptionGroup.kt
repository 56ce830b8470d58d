/*
 * Names an option group by id and name and lists its FavoriteOption entries.
 */
package com.dallevio.gta.bean.favorite

class FavoriteMainOptionGroup(
    val id: String,
    val name: String,
    val options: List<FavoriteOption>
)
