/*
 * Holds a nullable list of radar entries, so callers must null-check it.
 */
package com.dallevio.gta.bean.radar

class RadarData(
    val data: List<RadarDataList>?
)
