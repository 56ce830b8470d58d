/*
 * Has the same fields as FormDataList: one question with author details, answer count and creation
 * time.
 */
package com.dallevio.gta.bean.form

class FormInfoQuest(
    val id: String,
    val user_id: String,
    val user_name: String,
    val user_photo: String,
    val question: String,
    val answersCount: String,
    val created_at: String
)
