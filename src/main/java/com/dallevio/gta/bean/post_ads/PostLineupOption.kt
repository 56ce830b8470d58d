/*
 * Wraps a non-null list of plain strings in data.
 */
package com.dallevio.gta.bean.post_ads

class PostLineupOption(
    val data: List<String>
)
