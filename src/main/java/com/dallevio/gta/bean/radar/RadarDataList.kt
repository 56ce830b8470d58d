/*
 * One radar entry; every field, coordinates included, is a non-null string.
 */
package com.dallevio.gta.bean.radar

class RadarDataList(
    val id: String,
    val city_id: String,
    val type: String,
    val lat: String,
    val lng: String,
    val address: String
)
