/*
 * Lazily creates the one app-wide Pref on first access.
 */
package com.dallevio.gta.datasource

import com.dallevio.gta.App

object DS {

    val pref: Pref by lazy { Pref(App.baseContext) }

}
