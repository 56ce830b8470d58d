/*
 * Wraps one NotifyMessage, which may be null, so callers must check data first.
 */
package com.dallevio.gta.bean.notifi

class Notify(
    val data: NotifyMessage?)
