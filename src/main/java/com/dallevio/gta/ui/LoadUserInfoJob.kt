package com.dallevio.gta.ui

import com.dallevio.gta.App
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.user.User
import com.google.gson.Gson
import uz.mold.job.ShortJob

/**
 * Loads the signed-in user. Failure throws with the server's message, parsed from the error body
 * as Register.
 */
internal object LoadUserInfoJob : ShortJob<User> {
    override fun execute(): User? {
        val response = App.api.userInfo().execute()
        if (response.isSuccessful) {
            return response.body()
        } else {
            throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
        }
    }
}
