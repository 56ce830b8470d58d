/*
 * On a failed post save, closes the progress dialog, then toasts the error unless the fragment's
 * noInternet call returns true after taking a retry that reruns createPost.
 */
package com.dallevio.gta.ui.ads

import android.app.ProgressDialog
import android.widget.Toast
import uz.mold.job.Promise

class CreatePostFailHandler(
    val fragment: AddAdsInfoFragment,
    private val pd: ProgressDialog
) : Promise.OnFail {
    override fun onFail(e: Throwable) {
        pd.dismiss()
        if (!fragment.noInternet(
                e,
                CreatePostRetry(this)
            )
        )
            Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
    }
}
