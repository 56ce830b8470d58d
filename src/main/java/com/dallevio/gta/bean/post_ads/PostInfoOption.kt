package com.dallevio.gta.bean.post_ads

/**
 * One value inside a PostInfoMainOptionGroup; only its name is shown.
 */
class PostInfoOption(
    val name: String
)
