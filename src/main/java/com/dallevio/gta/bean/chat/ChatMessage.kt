/*
 * Describes one message: type, text, avatar and created_at are required, while the file and geo
 * fields may be null.
 */
package com.dallevio.gta.bean.chat

class ChatMessage(
    val type: String,
    val message: String,
    val ava: String,
    val hasFile: String?,
    val fileType: String?,
    val mime: String?,
    val file: String?,
    val geo: String?,
    val created_at: String
)
