/*
 * Holds the total, per-page and page counts as strings, so callers parse them before doing
 * arithmetic.
 */
package com.dallevio.gta.bean.form

class FormInfoMeta(
    val totalCount: String,
    val perPage: String,
    val pageCount: String
)
