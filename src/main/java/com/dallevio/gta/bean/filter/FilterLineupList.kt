package com.dallevio.gta.bean.filter

/**
 * A model in the filter; an empty id stands for "all models" in the picker.
 */
class FilterLineupList(
        val id: String,
        val name: String
)
