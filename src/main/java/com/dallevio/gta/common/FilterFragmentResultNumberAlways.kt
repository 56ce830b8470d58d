/*
 * Runs when the result-count request ends, whether it succeeded or failed. It hides the progress
 * bar and shows the count, then stores it in lastTotalCount; a null result is shown and stored as
 * "0".
 */
package com.dallevio.gta.common

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.dallevio.gta.R
import uz.mold.job.Promise

internal class FilterFragmentResultNumberAlways(
        val fragment: FilterFragment
) : Promise.OnAlways<String> {
    override fun onAlways(success: Boolean, result: String?, e: Throwable?) {
        fragment.view?.findViewById<View>(R.id.pb_filter)?.visibility = View.INVISIBLE
        fragment.view?.findViewById<TextView>(R.id.tv_filter_result_count)?.let {
            it.text = fragment.getString(R.string.show_result, result ?: "0")
        }
        fragment.lastTotalCount = result ?: "0"
        // On failure, the error goes to fragment.noInternet with a retry that repeats the count
        // request; a toast shows the error if that returns false.
        if (!success) {
            if (!fragment.noInternet(e!!, FilterFragmentResultNumberRetry(this))) {
                Toast.makeText(fragment.activity!!, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
