/*
 * One dealer record; counts, rating and coordinates are strings, not numbers.
 */
package com.dallevio.gta.bean

class CategoryDealerList(
    val id: String,
    val message_im: String,
    val name: String?,
    val logo: String?,
    val description: String?,
    val city: String?,
    val address: String?,
    val announce_count: String,
    val viewed: String,
    val rating: String,
    val reviews_count: String,
    val geo_lat: String,
    val geo_lng: String,
    val hasPhone: Boolean,
    val schedule: List<Schedule>?
)
