/*
 * Describes one answer with its question_id, author and creation time, all as strings.
 */
package com.dallevio.gta.bean.form

class FormInfoAnsw(
    val id: String,
    val user_id: String,
    val question_id: String,
    val answer: String,
    val created_at: String
)
