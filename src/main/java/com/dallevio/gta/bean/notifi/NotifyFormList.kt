/*
 * Holds id, theme and new_answers as non-null strings, so parse new_answers before arithmetic.
 */
package com.dallevio.gta.bean.notifi

class NotifyFormList(
    val id :String,
    val theme :String,
    val new_answers :String)
