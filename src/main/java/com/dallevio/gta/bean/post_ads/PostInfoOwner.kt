/*
 * Holds the owner's id, type and name, with hasPhone as a real Boolean.
 */
package com.dallevio.gta.bean.post_ads

class PostInfoOwner(
    val id: String,
    val type: String,
    val name: String,
    val hasPhone: Boolean
)
