/*
 * Holds name, description, warranty and delivery, each as a string-to-string map.
 */
package com.dallevio.gta.bean.post_ads

class PostTr(
    val name: HashMap<String, String>,
    val description: HashMap<String, String>,
    val warranty: HashMap<String, String>,
    val delivery: HashMap<String, String>
)
