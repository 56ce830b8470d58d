/*
 * Wraps a non-null list of FilterOptionList groups under one data field.
 */
package com.dallevio.gta.bean.filter

class FilterOption(
        val data: List<FilterOptionList>
)
