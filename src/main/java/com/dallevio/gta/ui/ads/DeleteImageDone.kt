/*
 * After an image delete succeeds, closes the progress dialog and then runs the given callback.
 */
package com.dallevio.gta.ui.ads

import android.app.ProgressDialog
import uz.mold.job.Promise

class DeleteImageDone (
    private val pd: ProgressDialog,
    private val callback: () -> Unit
) : Promise.OnDone<Void> {
    override fun onDone(result: Void?) {
        pd.dismiss()
        callback()
    }
}
