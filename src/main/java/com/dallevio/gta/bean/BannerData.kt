/*
 * Wraps a nullable list of banner entries, so callers must handle a null list.
 */
package com.dallevio.gta.bean

class BannerData(
    val data: List<BannerDataList>?
)
