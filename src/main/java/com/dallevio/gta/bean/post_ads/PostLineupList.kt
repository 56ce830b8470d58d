package com.dallevio.gta.bean.post_ads

/**
 * A model of the chosen brand; id is a String, so model ids compare as text.
 */
class PostLineupList(
    val id: String,
    val name: String
)
