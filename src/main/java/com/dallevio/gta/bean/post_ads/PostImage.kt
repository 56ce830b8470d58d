/*
 * Pairs an image id with its img string, and neither may be null.
 */
package com.dallevio.gta.bean.post_ads

class PostImage(
    val id: String,
    val img: String
)
