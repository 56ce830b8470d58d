/*
 * Holds a service's id, title, address, coordinates, logo and reassignable, nullable phone list.
 */
package com.dallevio.gta

class AutoServiceYaMapItem(
        val id: String,
        val title: String,
        val address: String,
        val lat: Double,
        val lng: Double,
        var phoneNumbers: List<String>? = emptyList(),
        val logo: String
)
