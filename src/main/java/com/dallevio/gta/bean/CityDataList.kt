package com.dallevio.gta.bean

/**
 * One city whose latitude and longitude are strings that need parsing before any math.
 */
class CityDataList(
    val id: String,
    val name: String,
    val geo_lat: String,
    val geo_lng: String
)
