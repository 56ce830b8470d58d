/*
 * Wraps a nullable list of chat summary entries as one response body.
 */
package com.dallevio.gta.bean.chat

class ChatData(
    val data: List<ChatDataList>?
)
