package com.dallevio.gta.bean

/**
 * Phone numbers of an ad's owner; phones may be null, which the caller reports as "no number".
 */
class AnnouncePhoneData(
    val phones: List<String>?
)
