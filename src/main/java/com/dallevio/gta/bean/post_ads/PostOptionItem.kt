package com.dallevio.gta.bean.post_ads

/**
 * One value of a PostOptionList group; id is what is sent with the post.
 */
class PostOptionItem(
    val id: String,
    val name: String
)
