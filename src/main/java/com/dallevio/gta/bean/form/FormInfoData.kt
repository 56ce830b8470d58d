/*
 * Holds separate nullable lists of FormInfoQuest and FormInfoAnsw entries.
 */
package com.dallevio.gta.bean.form

class FormInfoData(
    val question: List<FormInfoQuest>?,
    val answers: List<FormInfoAnsw>?
)
