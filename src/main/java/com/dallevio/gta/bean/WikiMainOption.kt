package com.dallevio.gta.bean

/**
 * Wraps exactly one WikiOptionGroup and adds no other fields.
 */
class WikiMainOption(
    val group: WikiOptionGroup
)
