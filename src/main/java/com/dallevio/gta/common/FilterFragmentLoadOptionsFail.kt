/*
 * Failure handler for loading options. It closes the progress dialog, then passes the error and an
 * options-reload retry to fragment.noInternet, and shows a short toast if that returns false.
 */
package com.dallevio.gta.common

import android.app.ProgressDialog
import android.widget.Toast
import uz.mold.job.Promise

internal class FilterFragmentLoadOptionsFail(
        val fragment: FilterFragment,
        private val pd: ProgressDialog
) : Promise.OnFail {
    override fun onFail(e: Throwable?) {
        pd.dismiss()
        if (!fragment.noInternet(e!!, FilterFragmentLoadOptionsRetry(this))) {
            Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
