/*
 * Carries one boolean flag, added, as a response body for favorites.
 */
package com.dallevio.gta.bean.favorite

class FavoriteAdd(
    val added: Boolean
)
