/*
 * Immutable pair of display strings: a title and its value.
 */
package com.dallevio.gta.ui

class EquipmentItem(val title: String, val value: String)
