/*
 * Handles a failed edit-post load by printing the trace, closing the progress dialog and toasting
 * the error, unless fragment.noInternet takes it with a retry calling requestEditPost.
 */
package com.dallevio.gta.ui.ads

import android.app.ProgressDialog
import android.widget.Toast
import uz.mold.job.Promise

internal class EditPostFailListener(
    private val fragment: AddAdsInfoFragment,
    private val pd: ProgressDialog
) : Promise.OnFail {
    override fun onFail(e: Throwable) {
        e.printStackTrace()
        pd.dismiss()
        if (!fragment.noInternet(e) {
                fragment.requestEditPost()
            }) {
            Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT)
                .show()
        }
    }
}
