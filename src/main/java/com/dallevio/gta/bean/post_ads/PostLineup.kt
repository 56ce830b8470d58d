/*
 * Wraps a non-null list of PostLineupList entries in data.
 */
package com.dallevio.gta.bean.post_ads

class PostLineup(
    val data: List<PostLineupList>
)
