package com.dallevio.gta.bean.post_ads

/**
 * Reply to creating or updating a post; the app reads nothing from it, only that the call succeeded.
 */
class PostCreate
