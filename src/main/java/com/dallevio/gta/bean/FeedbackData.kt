package com.dallevio.gta.bean

/**
 * One feedback entry; rating and addedAt are strings, not parsed numbers or dates.
 */
class FeedbackData(
    val rating: String,
    val userName: String,
    val addedAt: String,
    val comment: String,
    val user_id: String
)
