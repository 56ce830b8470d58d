package com.dallevio.gta.bean

/**
 * Wraps a non-null list of FeedbackData entries, so no null check is needed.
 */
class DealerFeedbackData(
    val data: List<FeedbackData>
)
