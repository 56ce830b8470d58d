/*
 * Thin string store over one private SharedPreferences file that is opened lazily.
 */
package com.dallevio.gta.datasource

import android.content.Context
import android.content.SharedPreferences

class Pref(context: Context) {

    private val sp: SharedPreferences by lazy {
        context.getSharedPreferences(
            "vroom_pref_v1",
            Context.MODE_PRIVATE
        )
    }

    fun load(key: String, defaultValue: String? = null): String? {
        return sp.getString(key, defaultValue)
    }

    /**
     * A null value removes the key; apply writes in the background.
     */
    fun save(key: String, value: String?) {
        sp.edit().also {
            if (value != null)
                it.putString(key, value)
            else it.remove(key)
        }.apply()
    }

}
