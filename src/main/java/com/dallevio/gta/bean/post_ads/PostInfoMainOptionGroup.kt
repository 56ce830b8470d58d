/*
 * Holds a group's id and name with a non-null list of PostInfoOption entries.
 */
package com.dallevio.gta.bean.post_ads

class PostInfoMainOptionGroup(
    val id: String,
    val name: String,
    val options: List<PostInfoOption>
)
