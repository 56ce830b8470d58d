/*
 * Holds three nullable strings, a type, a token and a message, and none of them is required.
 */
package com.dallevio.gta.bean.intro

class Register(
    val type: String?,
    val token: String?,
    val message: String?
)
