/*
 * Wraps a non-null list of FilterBrandList entries under one data field.
 */
package com.dallevio.gta.bean.filter

class FilterBrand(
        val data: List<FilterBrandList>
)
