/*
 * Wraps the nullable details of one chat as a response body.
 */
package com.dallevio.gta.bean.chat

class ChatInfoData(
    val data: ChatInfoDataList?
)
