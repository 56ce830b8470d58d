package com.dallevio.gta.bean

/**
 * One day paired with its time, both stored as plain non-null strings.
 */
class Schedule(
    val day: String,
    val time: String
)
