/*
 * Holds one user's rating and comment, all kept as strings rather than numbers.
 */
package com.dallevio.gta.bean.feedback

class FeedbackList(
        val user_id: String,
        val rating: String,
        val comment: String
)
