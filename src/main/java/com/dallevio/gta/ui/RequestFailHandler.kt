package com.dallevio.gta.ui

import android.widget.Toast
import uz.mold.job.Promise

internal class RequestFailHandler(
    private val fragment: SettingFragment
) : Promise.OnFail {
    override fun onFail(e: Throwable) {
        fragment.pd.dismiss()
        // A network failure offers to send the form again; any other error shows its message.
        if (!fragment.noInternet(e) { fragment.request() }) {
            Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
