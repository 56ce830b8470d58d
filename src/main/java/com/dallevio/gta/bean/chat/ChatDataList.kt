/*
 * Holds one chat list entry; every field, including new_messages, is a string.
 */
package com.dallevio.gta.bean.chat

class ChatDataList(
    val name: String,
    val ava: String,
    val new_messages: String,
    val im: String
)
