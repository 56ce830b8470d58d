/*
 * Holds totalCount, perPage and pageCount as strings, so parse them before any paging math.
 */
package com.dallevio.gta.bean.post_ads

class PostInfoMeta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String)
