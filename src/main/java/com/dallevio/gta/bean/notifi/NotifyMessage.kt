/*
 * Groups two lists, messages and forum, and either one may be null.
 */
package com.dallevio.gta.bean.notifi

class NotifyMessage(
    val messages : List<NotifyMessageList>?,
    val forum : List<NotifyFormList>?)
