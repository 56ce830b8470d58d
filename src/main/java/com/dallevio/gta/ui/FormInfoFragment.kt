/*
 * Shows one question with its answers, loaded page by page from App.api into a RecyclerView.
 * onActivityCreated calls reloadContent(true), which fetches a page on jobMate behind a
 * non-cancelable progress dialog. showInfo then records the page count, fills the header and
 * appends the answers to forms. When the adapter binds the last answer it advances position and
 * calls reloadContent(false) for the next page, and callPosition keeps one adapter position from
 * requesting twice. Adding or deleting an answer reloads from page one, and deleting the question
 * leaves the screen.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.form.FormInfo
import com.dallevio.gta.bean.form.FormInfoAnsw
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.user.User
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.dallevio.gta.common.ShortHtml
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate

class FormInfoFragment : FilterFragment() {
    /**
     * Question id, set by newInstance; reloadContent dereferences it with !!, so it must be set
     * before the fragment loads.
     */
    var id: String? = null
    private val jobMate = JobMate()
    /**
     * Lazy because activity is not available when the fragment is constructed; the one dialog
     * instance is shown and dismissed by every request.
     */
    private val pd by lazy { ProgressDialog(activity!!) }
    /**
     * Accumulates answers across all loaded pages and is cleared only by reloadContent(true); the
     * adapter gets a full copy of it after each page.
     */
    val forms = ArrayList<FormInfoAnsw>()
    /**
     * Adapter positions whose binding has already triggered a next-page load, so rebinding the
     * same last row does not advance position again.
     */
    val callPosition = HashSet<Int>()
    /**
     * Next 1-based page to request; max starts at 1 so the first request passes the position > max
     * check before the real page count is known.
     */
    var position: Int = 1
    var max: Int = 1

    val userInfo: User? by lazy { com.dallevio.gta.datasource.Api.userInfo }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.form_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            activity?.onBackPressed()
        }
        view?.findViewById<View>(R.id.iv_backstack2)?.setOnClickListener {
            activity?.onBackPressed()
        }
        reloadContent(true)
    }

    /**
     * true resets paging to page 1 and drops loaded answers; false appends the page at position.
     * Example: after page 3 of 3, position = 3 and max = 3, so the adapter's position < max test
     * stops further loads.
     */
    private fun reloadContent(clearOnReload: Boolean) {
        if (clearOnReload) {
            forms.clear()
            callPosition.clear()
            position = 1
            max = 1
        }
        if (position > max) return

        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute {
            val response = App.api.formInfo(form_id = id!!, page = position.toString()).execute()
            // A failed response's error body is parsed as Register only to get its message for the
            // toast in fail.
            if (!response.isSuccessful) throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            response.body()
        }
                .done {
                    pd.dismiss()
                    // body() is nullable, so a successful response without a body fails here.
                    showInfo(it!!)
                    App.notifyLoadListener(MainActivity.MESSAGE)
                }
                .fail {
                    pd.dismiss()
                    // noInternet receives a retry lambda that repeats this same load with the same
                    // clearOnReload; the toast appears only when noInternet returns false.
                    if (!noInternet(it) {
                                reloadContent(clearOnReload)
                            }) {
                        Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                    }
                }

    }

    override fun onStop() {
        super.onStop()
        // Dismissing here keeps the dialog from staying up while the fragment is stopped; the next
        // request shows the same instance again.
        jobMate.stopListening()
        pd.dismiss()
    }

    /**
     * The id parameter shadows the question id field. After confirmation the question is deleted,
     * and on success the screen is closed with a back press instead of reloading.
     */
    internal fun removeForm(id: String) {
        Dialog.alert()
                .title(R.string.remove_quest_in_form)
                .message(R.string.do_you_realy_remove_quest)
                .negative(R.string.cancel) { App.playSound() }
                .positive(R.string.yes) {
                    App.playSound()
                    pd.setMessage(getString(R.string.please_wait))
                    pd.setCancelable(false)
                    pd.show()
                    jobMate.execute {
                        val response = App.api.formDelete(quest_id = id).execute()
                        if (!response.isSuccessful) throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                        response.body()
                    }
                            .done {
                                activity!!.onBackPressed()
                                pd.dismiss()
                            }
                            .fail {
                                pd.dismiss()
                                if (!noInternet(it) {
                                            removeForm(id)
                                        }) {
                                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                }
                .show(activity!!)
    }

    /**
     * After a confirmed delete, everything reloads from page one, because removing an answer can
     * shift later answers onto other pages.
     */
    internal fun removeAnswerForm(id: String) {
        Dialog.alert()
                .title(R.string.remove_answer_in_form)
                .message(R.string.do_you_realy_remove_answer)
                .negative(R.string.cancel) { App.playSound() }
                .positive(R.string.yes) {
                    App.playSound()
                    pd.setMessage(getString(R.string.please_wait))
                    pd.setCancelable(false)
                    pd.show()
                    jobMate.execute {
                        val response = App.api.formAnswerDelete(quest_id = id).execute()
                        if (!response.isSuccessful) throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                        response.body()
                    }
                            .done {
                                pd.dismiss()
                                reloadContent(true)
                            }
                            .fail {
                                pd.dismiss()
                                if (!noInternet(it) {
                                            removeAnswerForm(id)
                                        }) {
                                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                }
                .show(activity!!)
    }

    /**
     * An empty note returns without a request or callback, so the typed text stays. The note is
     * sent as a multipart/form-data body.
     */
    internal fun requestAnswer(id: String, note: String, callback: () -> Unit) {
        if (TextUtils.isEmpty(note)) return
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute {
            val body = RequestBody.create(MediaType.parse("multipart/form-data"), note)
            val response = App.api.formAddAnsw(quest_id = id, answer = body).execute()
            if (!response.isSuccessful) throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            response.body()
        }
                .done {
                    pd.dismiss()
                    reloadContent(true)
                    // The callback runs right after the reload starts, not after it finishes,
                    // since reloadContent only starts an asynchronous job.
                    callback()
                }
                .fail {
                    pd.dismiss()
                    if (!noInternet(it) {
                                requestAnswer(id, note, callback)
                            }) {
                        Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                    }
                }

    }

    private fun showInfo(data: FormInfo) {
        // pageCount comes as text; a non-numeric value throws here.
        max = data.meta.pageCount.toInt()

        // Only the first question is used; the list must be non-null and non-empty.
        val quest = data.data.question!![0]
        // The delete icon appears only when the logged-in user wrote the question; with no user
        // info it is hidden.
        if (userInfo != null && quest.user_id == userInfo!!.id) {
            view?.findViewById<View>(R.id.iv_delete)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.iv_delete)?.setOnClickListener {
                removeForm(quest.id)
            }
        } else {
            view?.findViewById<View>(R.id.iv_delete)?.visibility = View.GONE
        }

        // The listener is set again on every page load. Unauthenticated users get the auth dialog
        // instead of a request.
        view?.findViewById<View>(R.id.ll_add_new_form)?.setOnClickListener {
            if (com.dallevio.gta.datasource.Api.isAuth) {
                val answ = view?.findViewById<EditText>(R.id.et_form_answer)?.text.toString()
                requestAnswer(quest.id, answ) {
                    MainActivity.hideSoftKeyboard(activity!!)
                    view?.findViewById<EditText>(R.id.et_form_answer)?.setText("")
                }
            } else {
                showAuthDialog()
            }
        }

        // The number sign and question id sit between the two b() calls, then a space and the
        // question text. Example: id 42 gives a bold №42 followed by the question.
        view?.findViewById<TextView>(R.id.tv_title)?.text = ShortHtml()
                .b()
                .v("\u2116" + quest.id)
                .b()
                .v(" ")
                .v(quest.question)
                .html()
        // A page with null answers adds nothing but still updates max and the header.
        forms.addAll(data.data.answers ?: emptyList())

        // This local view shadows the fragment's view for the rest of the method.
        val view = view?.findViewById<RecyclerView>(R.id.recycler)
        val adapter = view?.adapter
        // An existing adapter has its list replaced by the whole forms list, not just the new
        // page, and is fully redrawn.
        if (adapter is FormInfoAdapter) {
            adapter.items.clear()
            adapter.items.addAll(forms)
            adapter.notifyDataSetChanged()
        } else {
            view?.layoutManager = GridLayoutManager(activity!!, 1)
            view?.adapter = FormInfoAdapter(this).setItems(forms)
        }
        // Scrolling to the last answer brings it on screen, so its binding can request the next
        // page.
        if (forms.isNotEmpty()) {
            view?.scrollToPosition(forms.size - 1)
        }
    }

    /**
     * Holds the fragment to read its paging state and to call its load and delete methods.
     */
    class FormInfoAdapter(val fragment: FormInfoFragment) : MyAdapter<FormInfoAnsw>() {

        override fun onCreateViewHolder(v: ViewGroup, viewType: Int): MyHolder {
            val view = View.inflate(v.context, R.layout.form_info_item, null)
            return MyHolder(view)
        }

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            val view = holder.itemView
            // The last row is found by equality with the final element, not by index.
            val isLast = items[items.size - 1] == item

            // The last item is bound: load the next page once for this position
            if (isLast && !fragment.callPosition.contains(holder.adapterPosition) && fragment.position < fragment.max) {
                // Example: with 20 answers loaded, binding index 19 records 19, moves position
                // from 1 to 2 and loads page 2.
                fragment.callPosition.add(holder.adapterPosition)
                fragment.position++
                fragment.reloadContent(false)
            }

            // The remove icon is shown only for answers whose user_id matches the logged-in user.
            view.findViewById<View>(R.id.iv_remove).visibility = if (fragment.userInfo?.id == item.user_id) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.iv_remove).setOnClickListener {
                fragment.removeAnswerForm(item.id)
            }

            // Only the numeric user id is shown, prefixed with "id:".
            view.findViewById<TextView>(R.id.tv_user_name).text = "id:" + item.user_id
            view.findViewById<TextView>(R.id.tv_date).text = item.created_at
            view.findViewById<TextView>(R.id.tv_message).text = item.answer
        }
    }

    companion object {
        /**
         * The only place in this code where id is set.
         */
        fun newInstance(id: String): FormInfoFragment {
            val fragment = FormInfoFragment()
            fragment.id = id
            return fragment
        }
    }

}
