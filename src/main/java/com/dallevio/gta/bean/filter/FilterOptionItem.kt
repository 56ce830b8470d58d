package com.dallevio.gta.bean.filter

/**
 * One option of a filter group; an empty id stands for "all" in the picker.
 */
class FilterOptionItem(
        val id: String,
        val name: String
)
