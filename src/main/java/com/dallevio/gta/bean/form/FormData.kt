/*
 * Pairs a nullable list of FormDataList rows with nullable FormMeta paging counts.
 */
package com.dallevio.gta.bean.form

class FormData(
    val data: List<FormDataList>?,
    val meta: FormMeta?
)
