/*
 * Holds type, name, duration_days and price, all stored as strings rather than numbers.
 */
package com.dallevio.gta.bean.post_ads

class BoostListItem(
    val type: String,
    val name: String,
    val duration_days: String,
    val price: String
)
