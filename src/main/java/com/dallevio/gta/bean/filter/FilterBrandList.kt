/*
 * Describes one brand by id, name and logo, each stored as a string.
 */
package com.dallevio.gta.bean.filter

class FilterBrandList(
        val id: String,
        val name: String,
        val logo: String
)
