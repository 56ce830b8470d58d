/*
 * Wraps a non-null list of BoostListItem entries in data.
 */
package com.dallevio.gta.bean.post_ads

class BoostList(
    val data: List<BoostListItem>
)
