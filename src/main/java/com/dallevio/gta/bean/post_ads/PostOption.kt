/*
 * Wraps a non-null list of PostOptionList groups in data.
 */
package com.dallevio.gta.bean.post_ads

class PostOption(
    val data: List<PostOptionList>
)
