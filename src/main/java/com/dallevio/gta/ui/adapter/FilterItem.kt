/*
 * Pairs a filter's id and title with its selected label and value.
 */
package com.dallevio.gta.ui.adapter

class FilterItem(
    val id: String,
    val title: String,
    val selectTitle: String,
    val selectValue: String
) {

}
