/*
 * Describes one question with author id, name and photo, answer count and creation time, all as
 * strings.
 */
package com.dallevio.gta.bean.form

class FormDataList(
    val id: String,
    val user_id: String,
    val user_name: String,
    val user_photo: String,
    val question: String,
    val answersCount: String,
    val created_at: String
)
