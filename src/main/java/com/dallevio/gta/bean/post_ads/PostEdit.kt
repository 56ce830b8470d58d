/*
 * Wraps a single non-null PostEditInfo in data, rather than a list.
 */
package com.dallevio.gta.bean.post_ads

class PostEdit(
    val data: PostEditInfo
)
