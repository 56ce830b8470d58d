/*
 * Shows the current user's chat list. reloadContent shows a blocking progress dialog, fetches the
 * chats through App.api inside a JobMate job, then fills a one-column grid whose rows open
 * MessageInfoFragment for that chat. A non-successful response becomes an exception carrying the
 * server's message, and the fail handler offers a retry or shows a toast. onStop stops listening
 * and closes the dialog, and onStart repeats the load if one was cut off.
 */
package com.dallevio.gta.ui

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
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
import com.dallevio.gta.bean.chat.ChatData
import com.dallevio.gta.bean.chat.ChatDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate

class MessageFragment : FilterFragment() {
    private val jobMate = JobMate()

    //    Progress Dialog
    val pd by lazy { ProgressDialog(activity) }

    /**
     * Only inflates the layout; listeners and loading wait for onActivityCreated, when view is
     * available.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            activity?.onBackPressed()
        }
        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)

        reloadContent()
    }

    /**
     * Called at startup, from the retry callback and from onStart; each call reuses the same lazy
     * dialog.
     */
    fun reloadContent() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        // The block's return value goes to done, and anything it throws goes to fail.
        jobMate.execute<ChatData?> {
            val response = App.api.userChats().execute()
            // A non-2xx response is parsed from its error body as Register, and that object's
            // message becomes the exception text shown by fail.
            if (response.isSuccessful) response.body()
            else throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
        }.done {
            pd.dismiss()
            showInfo(it!!)
        }.fail {
            pd.dismiss()
            // noInternet receives this method as a retry; the toast appears only when it returns
            // false.
            if (!noInternet(it) { reloadContent() })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    /** Set at stop when a load was still running; its result is dropped, so onStart loads again. */
    private var reloadOnStart = false

    override fun onStart() {
        super.onStart()
        if (reloadOnStart) {
            reloadOnStart = false
            reloadContent()
        }
    }

    override fun onStop() {
        super.onStop()
        // The dialog is showing only between show in reloadContent and dismiss in done or fail, so
        // this captures an unfinished load.
        reloadOnStart = pd.isShowing
        jobMate.stopListening()
        pd.dismiss()
    }

    private fun showInfo(data: ChatData) {
        // A result can arrive after the fragment is detached; without this check the activity!!
        // calls below would throw.
        if (!isAdded) return

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        recycler?.apply {
            // A span count of 1 lays the chats out in a single column.
            layoutManager = GridLayoutManager(activity!!, 1)
        }
        recycler?.apply {
            adapter = MessageAdapter(activity!!).setItems(data.data ?: listOf())
        }

        // The empty text shows only for a non-null, empty list; a null list gets an empty adapter
        // but keeps the text hidden.
        view!!.findViewById<View>(R.id.tv_empty).visibility = if (data.data?.size == 0) View.VISIBLE else View.GONE
    }

    class MessageAdapter(val activity: Activity) : MyAdapter<ChatDataList>() {
        override fun onCreateViewHolder(v: ViewGroup, viewType: Int): MyHolder {
            val view = View.inflate(v.context, R.layout.message_item, null)
            return MyHolder(view)
        }

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            with(holder.itemView) {
                findViewById<TextView>(R.id.tv_title).text = item.name
                // The badge is hidden for an empty or null count or exactly "0"; a count of "3"
                // shows the badge with "3".
                findViewById<View>(R.id.cv_new_message).visibility = if (TextUtils.isEmpty(item.new_messages) || "0" == item.new_messages) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_new_message).text = item.new_messages

                // The image address is a fixed prefix with item.ava appended.
                Picasso.get().load("https://images.example${item.ava}").into(findViewById<ImageView>(R.id.iv_image))

                findViewById<View>(R.id.ll_item)?.setOnClickListener {
                    MainActivity.addContent(activity, MessageInfoFragment.newInstance(item.im))
                }
            }
        }
    }

    companion object {
        fun newInstance(): MessageFragment {
            return MessageFragment()
        }
    }
}
