/*
 * Holds name, ava, new_messages and im as non-null strings, with new_messages kept as text.
 */
package com.dallevio.gta.bean.notifi

class NotifyMessageList(
    val name:String,
    val ava :String,
    val new_messages :String,
    val im : String)
