package com.dallevio.gta.bean.favorite

/**
 * One value inside a FavoriteMainOptionGroup; only its name is shown.
 */
class FavoriteOption(
    val name: String
)
