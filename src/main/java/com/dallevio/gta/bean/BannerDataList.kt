/*
 * One banner entry whose id, name, url and image are all non-null strings.
 */
package com.dallevio.gta.bean

class BannerDataList(
    val id:String,
    val name:String,
    val url:String,
    val image:String
)
