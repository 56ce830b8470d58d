/*
 * Holds paging counts for FormData, using the same three string fields as FormInfoMeta.
 */
package com.dallevio.gta.bean.form

class FormMeta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String
)
