package com.dallevio.gta.bean

/**
 * One value inside a WikiOptionGroup; only its name is shown.
 */
class WikiOption(
    val name: String
)
