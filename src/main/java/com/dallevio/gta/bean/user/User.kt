/*
 * User profile data: the first five fields are non-null strings, the last five nullable.
 */
package com.dallevio.gta.bean.user

class User(
    val id: String,
    val name: String,
    val username: String,
    val avatar: String,
    val phone: String,
    val balance: String?,
    val birthday: String?,
    val city_id: String?,
    val push: String?,
    val ucard: String?
)
