/*
 * Wraps a nullable list of favorite ids, each kept as a string.
 */
package com.dallevio.gta.bean.favorite

class FavoriteId(
    val data: List<String>?
)
