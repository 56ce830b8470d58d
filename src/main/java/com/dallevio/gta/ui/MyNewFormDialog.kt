/*
 * Bottom sheet that lets a signed-in user submit one text note as a new form, then refreshes the
 * owning FormFragment. onCreateContentView inflates the layout into myView and wires the add
 * button to requestNew, which reads the note from that view, so the view must exist first.
 * requestNew shows a blocking progress dialog, runs the upload through jobMate, and on success
 * closes both the progress dialog and the sheet. On failure it hands off to the fragment's
 * no-internet handling with a retry, or shows the error text.
 */
package com.dallevio.gta.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.dialog.bottom_sheet.BottomSheetDialog
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class MyNewFormDialog : BottomSheetDialog() {
    /**
     * Set by the caller; used for the sign-in prompt, for the reload after success and for
     * no-internet handling in the failure path.
     */
    var fragment: FormFragment? = null
    var myView: View? = null

    val jobMate = JobMate()

    override fun onCreateContentView(dialog: Dialog, style: Int): View? {

        val v = View.inflate(activity, R.layout.form_add, null)
        myView = v

        v!!.findViewById<View>(R.id.ll_add_new_form)?.setOnClickListener { requestNew() }
        return v

    }

    val pd: ProgressDialog by lazy { ProgressDialog(activity!!) }
    internal fun requestNew() {
        if (!Api.isAuth) {
            fragment?.showAuthDialog()
            return
        }
        var note = myView!!.findViewById<EditText>(R.id.et_note).text.toString()
        // An empty note returns silently, with no message and no request.
        if (TextUtils.isEmpty(note)) return

        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()

        jobMate
                .execute(ShortJob<String> {
                    // The note is sent as a multipart part; the other form fields keep their defaults
                    val rNote = RequestBody.create(MediaType.parse("multipart/form-data"), note)
                    val r = App.api.formNew(question = rNote).execute()
                    // For a failed response, the error body is parsed as Register, and its message
                    // becomes the exception text shown in the failure toast.
                    if (!r.isSuccessful) throw RuntimeException(Gson().fromJson(r.errorBody()?.string(), Register::class.java).message)
                    r.body()
                })
                .done {
                    pd.dismiss()
                    fragment?.reloadContent(true)
                    dismiss()
                }
                .fail {
                    pd.dismiss()
                    if (fragment!!.noInternet(it) { requestNew() }) return@fail
                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                }
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
        pd.dismiss()
    }
}
