/*
 * Combines one FormInfoData body with FormInfoMeta paging counts, and both are non-null.
 */
package com.dallevio.gta.bean.form

class FormInfo(
    val data: FormInfoData,
    val meta: FormInfoMeta
)
