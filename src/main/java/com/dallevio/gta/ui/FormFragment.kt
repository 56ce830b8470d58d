/*
 * Shows a paged list of forum questions loaded from App.api.formList, with a blocking progress
 * dialog shown while each page loads. reloadContent runs the request on a JobMate background job.
 * On success, showInfo adds the page to forms and pushes the whole list to FormAdapter. When
 * FormAdapter binds the last row, it advances position and asks the fragment for the next page.
 * The fragment and adapter share the paging state in position, max, forms and callPosition, and
 * reloadContent(true) resets all four.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.form.FormData
import com.dallevio.gta.bean.form.FormDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.dallevio.gta.common.ShortHtml
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class FormFragment : FilterFragment() {
    private val jobMate = JobMate()
    /**
     * Lazy, so the dialog is built on the first reloadContent call, once the fragment has an
     * activity.
     */
    private val pd by lazy { ProgressDialog(activity) }
    /**
     * Holds every page loaded so far, in order; showInfo hands this full list to the adapter each
     * time.
     */
    val forms = ArrayList<FormDataList>()
    /**
     * Adapter positions that have already started a page load, so binding the same last row again
     * does not request the same page twice.
     */
    val callPosition = HashSet<Int>()
    /**
     * The next page number to request, starting at 1 and sent as a string; max starts at 1 so the
     * first request always runs before the server's page count is known.
     */
    var position = 1
    var max = 1

    companion object {
        fun newInstance() = FormFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.forum, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)
        reloadContent(true)
        view!!.findViewById<View>(R.id.ll_add_new_form).setOnClickListener {
            val myNewFormDialog = MyNewFormDialog()
            myNewFormDialog.fragment = this
            myNewFormDialog.show(activity!!.supportFragmentManager, "new-forum")
        }
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener { activity?.onBackPressed() }
    }

    /**
     * Passing true rebuilds the list from page 1; passing false appends the page held in position.
     */
    fun reloadContent(newRequest: Boolean) {
        if (newRequest) {
            forms.clear()
            callPosition.clear()
            position = 1
            max = 1
        }
        // For example, when max is 3 and position has reached 4, nothing is requested.
        if (position > max) return
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<FormData> {
            override fun execute(): FormData? {
                val response = App.api.formList(page = position.toString()).execute()
                if (!response.isSuccessful) {
                    // On a non-success response, the error body is parsed as Register and its
                    // message is thrown, so it reaches the fail handler below.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                }
                return response.body()
            }
        }).done(object : Promise.OnDone<FormData?> {
            override fun onDone(data: FormData?) {
                pd.dismiss()
                showInfo(data!!)
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                pd.dismiss()
                // The retry lambda repeats the call with the same flag; the toast appears only
                // when noInternet returns false.
                if (!noInternet(e) { reloadContent(newRequest) }) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
        // Dismissing here keeps the dialog from staying on screen when the fragment stops during a
        // load.
        pd.dismiss()
    }

    fun showInfo(data: FormData) {
        // A missing meta leaves max at its previous value; a non-numeric pageCount makes parseInt
        // throw.
        if (data.meta != null) max = Integer.parseInt(data.meta!!.pageCount!!)
        forms.addAll(data.data ?: emptyList())
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        // A second or later page reuses the adapter and swaps its items for the full forms list;
        // the first page creates a one-column grid and a new adapter.
        if (recycler?.adapter is FormAdapter) {
            (recycler.adapter as FormAdapter).items.clear()
            (recycler.adapter as FormAdapter).items.addAll(forms)
            (recycler.adapter as FormAdapter).notifyDataSetChanged()
        } else {
            recycler?.layoutManager = GridLayoutManager(activity!!, 1)
            recycler?.adapter = FormAdapter(this).setItems(forms)
        }
    }

    /**
     * Keeps the fragment so that binding can read and advance its paging state and open the detail
     * screen.
     */
    class FormAdapter(val fragment: FormFragment) : MyAdapter<FormDataList>() {
        override fun onCreateViewHolder(v: ViewGroup, p1: Int): MyHolder {
            return MyHolder(View.inflate(v.context, R.layout.form_item, null))
        }

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]!!
            holder.itemView.apply {
                // Loads the next page when the bound row is the last item, has not fired before,
                // and a page is left.
                if (items[items.size - 1] == item && !fragment.callPosition.contains(holder.adapterPosition)
                    && fragment.position < fragment.max) {
                    // For example, with 20 rows and max 3, binding row 19 stores 19, sets position
                    // to 2 and loads page 2; row 39 can later trigger page 3.
                    fragment.callPosition.add(holder.adapterPosition)
                    fragment.position++
                    fragment.reloadContent(false)
                }
                // The title is a bold prefix and the id, then the question text.
                findViewById<TextView>(R.id.tv_title).text = ShortHtml()
                        .b()
                        .v("\u2116${item.id}")
                        .b()
                        .v(" ")
                        .v(item.question)
                        .html()
                findViewById<TextView>(R.id.tv_user_name).text = item.user_name
                findViewById<TextView>(R.id.tv_answer_count).text = context!!.getString(R.string.answer_count, item.answersCount)
                // The item's photo path is appended to a fixed base; ic_user is shown if the load
                // fails.
                Picasso.get().load("https://photos.example${item.user_photo}")
                        .error(R.drawable.ic_user).into(findViewById<ImageView>(R.id.iv_user_image))
                setOnClickListener {
                    // Tapping a row opens FormInfoFragment for that item's id through
                    // MainActivity.addContent.
                    MainActivity.addContent(fragment.activity!!, FormInfoFragment.newInstance(item.id))
                }
            }
        }
    }
}
