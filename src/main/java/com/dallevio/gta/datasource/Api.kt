/*
 * Exposes settings and session data as properties stored as strings through the shared Pref in DS.
 * Objects are kept as Gson JSON, with an empty string meaning absent, and flags are kept as "1" or
 * "0". The token in the saved register data drives oauth2Token and isAuth. Logout clears the
 * session entries and turns push back on.
 */
package com.dallevio.gta.datasource

import android.text.TextUtils
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.radar.RadarData
import com.dallevio.gta.bean.user.User
import com.google.gson.Gson

object Api {

    /**
     * 1. key-value storage
     */

    private val LANGUAGE = "api:language"
    /**
     * Reads as Russian when nothing is saved; the setter accepts only the three language constants
     * and throws for any other value.
     */
    var language: String
        get() = DS.pref.load(LANGUAGE, LANGUAGE_RU) ?: throw NullPointerException()
        set(value) {
            if (listOf(LANGUAGE_UZ, LANGUAGE_OZ, LANGUAGE_RU).contains(value)) {
                DS.pref.save(LANGUAGE, value)
            } else {
                throw RuntimeException(language)
            }
        }


    private val ENABLE_PUSH = "api:enable_push"
    /**
     * A missing value reads as "1", so push is on by default.
     */
    var enablePush: Boolean
        get() = "1" == DS.pref.load(ENABLE_PUSH, "1")
        set(value) = DS.pref.save(ENABLE_PUSH, if (value) "1" else "0")


    private val MAP_RADAR = "api:map_radar"
    var mapRadar: RadarData?
        get() {
            val json = DS.pref.load(MAP_RADAR, "")
            // Covers both a missing key and the empty string that the setter writes when clearing.
            if (TextUtils.isEmpty(json)) {
                return null
            }
            return Gson().fromJson(json, RadarData::class.java)
        }
        set(value) {
            if (value == null) {
                DS.pref.save(MAP_RADAR, "")
            } else {
                DS.pref.save(MAP_RADAR, Gson().toJson(value))
            }
        }


    private val FIRST_RUN = "api:first_run"
    /**
     * A missing value reads as false, because the default "" is not "1".
     */
    var firstRun: Boolean
        get() = "1" == DS.pref.load(FIRST_RUN, "")
        set(value) {
            DS.pref.save(FIRST_RUN, if (value) "1" else "0")
        }


    private val USER_INFO = "api:user_info"
    var userInfo: User?
        get() {
            val json = DS.pref.load(USER_INFO, "")
            if (TextUtils.isEmpty(json)) {
                return null
            }
            return Gson().fromJson(json, User::class.java)
        }
        set(value) {
            if (value == null) {
                DS.pref.save(USER_INFO, "")
            } else {
                // Keeps the push flag in step with the user's push field before saving; for
                // example, push "0" turns enablePush off.
                enablePush = "1" == value.push
                DS.pref.save(USER_INFO, Gson().toJson(value))
            }
        }


    private val REGISTER = "api:register"
    var register: Register?
        get() {
            val json = DS.pref.load(REGISTER, "")
            if (TextUtils.isEmpty(json)) {
                return null
            }
            return Gson().fromJson(json, Register::class.java)
        }
        set(value) {
            if (value == null) {
                DS.pref.save(REGISTER, "")
            } else {
                DS.pref.save(REGISTER, Gson().toJson(value))
            }
        }


    private val APP_CURRENCY = "api:app_currency"
    var appCurrency: String
        get() {
            val curr = DS.pref.load(APP_CURRENCY, "")
            // A missing or empty value falls back to UZS.
            if (TextUtils.isEmpty(curr)) {
                return CURRENCY_UZS
            }
            return curr ?: throw NullPointerException()
        }
        set(value) {
            DS.pref.save(APP_CURRENCY, value)
        }


    const val LANGUAGE_RU = "ru"
    const val LANGUAGE_UZ = "uz"
    const val LANGUAGE_OZ = "oz"

    const val CURRENCY_UZS = "uzs"
    const val CURRENCY_USD = "usd"

    val oauth2Token: String get() {
        val tkn = register?.token ?: ""
        // For example, token abc gives "Basic abc"; with no token the result is empty, which
        // isAuth reads as logged out.
        return if (TextUtils.isEmpty(tkn)) "" else "Basic " + tkn
    }

    // The stored value is kept, but the getter derives the state from the token
    var isAuth: Boolean = false
        get() = !TextUtils.isEmpty(oauth2Token)

    fun logout() {
        userInfo = null
        register = null
        // Clearing userInfo leaves the push flag unchanged, so it is reset here.
        enablePush = true
    }
}
