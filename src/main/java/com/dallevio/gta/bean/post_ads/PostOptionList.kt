/*
 * Holds one option group and its options, and the companion exposes select and checkbox as string
 * constants.
 */
package com.dallevio.gta.bean.post_ads

class PostOptionList(
    val group: String,
    val group_id: String,
     val type: String,
     val main: String,
    val options: List<PostOptionItem>
) {
    companion object {
        const val select = "select"
        const val checkbox = "checkbox"
    }
}
