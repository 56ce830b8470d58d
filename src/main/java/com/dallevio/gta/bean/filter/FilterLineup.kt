/*
 * Wraps a non-null list of FilterLineupList items under one data field.
 */
package com.dallevio.gta.bean.filter

class FilterLineup(
        val data: List<FilterLineupList>
)
