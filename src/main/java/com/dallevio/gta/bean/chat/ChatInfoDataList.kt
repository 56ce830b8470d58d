/*
 * Pairs a chat's list of participants with its list of messages; both lists are non-null.
 */
package com.dallevio.gta.bean.chat

class ChatInfoDataList(
    val chat: List<ChatUser>,
    val messages: List<ChatMessage>
)
