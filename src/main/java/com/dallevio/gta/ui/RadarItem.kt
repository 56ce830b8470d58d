/*
 * Immutable record of two Int image values, a message and a latitude/longitude point.
 */
package com.dallevio.gta.ui

class RadarItem(
        val markerImage: Int,
        val image: Int,
        val message: String,
        val lat: Double,
        val lng: Double
)
