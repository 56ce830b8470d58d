/*
 * Describes one group of FilterOptionItem choices, tagged by group id and a free-form type string.
 */
package com.dallevio.gta.bean.filter

class FilterOptionList(
        val group: String,
        val group_id: String,
        val type: String,
        val main: String,
        val options: List<FilterOptionItem>
) {

    /**
     * Named values that type can be compared against.
     */
    companion object {
        const val checkbox: String = "checkbox"
        const val select: String = "select"
    }

}
