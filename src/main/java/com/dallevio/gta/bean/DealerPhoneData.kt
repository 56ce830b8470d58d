package com.dallevio.gta.bean

/**
 * Same shape as AnnouncePhoneData, but for a dealer; phones may be null.
 */
class DealerPhoneData(
    val phones: List<String>?
)
