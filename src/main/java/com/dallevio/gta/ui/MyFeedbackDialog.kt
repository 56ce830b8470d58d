/*
 * Bottom sheet for rating and commenting on one service. The caller must set serviceId and
 * fragment before it is shown. On creation it loads existing feedback through the fragment's
 * jobMate and prefills the rating bar and the note. Send passes this dialog, the rating and the
 * note to fragment.sendFeedBack. update records whether the loaded feedback's user_id matches
 * Api.userInfo.
 */
package com.dallevio.gta.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRatingBar
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.feedback.FeedbackInfoData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import uz.mold.dialog.bottom_sheet.BottomSheetDialog

class MyFeedbackDialog : BottomSheetDialog() {
    /**
     * Read with !! both when loading and when sending, so it must be set before the dialog is
     * created.
     */
    var serviceId: String? = null
    var myView: View? = null
    var fragment: DealerInfoFragment? = null
    var update = false

    override fun onCreateContentView(dialog: Dialog, style: Int): View {
        myView = View.inflate(activity, R.layout.feedback_add, null)
        myView!!.findViewById<View>(R.id.tv_send).setOnClickListener {
            // The rating is truncated to a whole number, so 3.5 stars is sent as "3".
            val rating = myView!!.findViewById<AppCompatRatingBar>(R.id.rating_bar).rating.toInt().toString()
            val note = myView!!.findViewById<TextView>(R.id.et_note).text.toString()
            // With no fragment set, the click sends nothing.
            fragment?.sendFeedBack(this, serviceId!!, rating, note)
        }

        return myView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val pd = ProgressDialog(activity)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        // The load runs on the owning fragment's jobMate, so fragment must be non-null here.
        fragment!!.jobMate.execute<FeedbackInfoData?> {
            val response = App.api.feedbackInfo(serviceId = serviceId!!).execute()
            if (response.isSuccessful) response.body()
            else throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
        }.done {
            pd.dismiss()
            val userInfo = Api.userInfo
            update = it!!.data?.user_id == userInfo?.id
            myView?.apply {
                findViewById<AppCompatRatingBar>(R.id.rating_bar)?.apply {
                    // With no saved feedback or no saved rating, the bar starts at 1.
                    rating = if (it?.data != null && it.data!!.rating != null) it.data!!.rating!!.toFloat() else 1F
                }
                // The note stays empty when there is no saved comment.
                findViewById<EditText>(R.id.et_note)?.setText(it?.data?.comment ?: "")
            }
        }.fail {
            pd.dismiss()
            Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
