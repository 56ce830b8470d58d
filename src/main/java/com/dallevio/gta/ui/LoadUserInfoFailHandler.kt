package com.dallevio.gta.ui

import android.widget.Toast
import uz.mold.job.Promise

internal class LoadUserInfoFailHandler(
    private val fragment: SettingFragment
) : Promise.OnFail {
    override fun onFail(e: Throwable) {
        fragment.pd.dismiss()
        // A network failure offers a retry of the load; any other error shows its message.
        if (!fragment.noInternet(e) { fragment.loadUserInfo() }) {
            Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
