/*
 * Wraps exactly one non-null PostInfoMainOptionGroup in its group field.
 */
package com.dallevio.gta.bean.post_ads

class PostInfoMainOption(
    val group: PostInfoMainOptionGroup
)
