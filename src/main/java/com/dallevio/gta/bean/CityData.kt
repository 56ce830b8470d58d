package com.dallevio.gta.bean

/**
 * Wraps a non-null list of cities, unlike most wrappers here, whose lists are nullable.
 */
class CityData(
    val data: List<CityDataList>
)
