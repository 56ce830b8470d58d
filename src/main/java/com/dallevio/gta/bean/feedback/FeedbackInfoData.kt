/*
 * Wraps a single, possibly null FeedbackList under one data field.
 */
package com.dallevio.gta.bean.feedback

class FeedbackInfoData(
        val data: FeedbackList?
)
