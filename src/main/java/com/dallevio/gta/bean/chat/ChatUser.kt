/*
 * Holds one chat participant, with the same four string fields as ChatDataList.
 */
package com.dallevio.gta.bean.chat

class ChatUser(
    val name: String,
    val ava: String,
    val new_messages: String,
    val im: String
)
