/*
 * Lists the user's notifications. On activity creation the fragment tints the status bar, wires
 * the back button and shows a blocking progress dialog. It then fetches the notifications for the
 * current user on a jobMate background job. On success the dialog is dismissed, and message
 * entries followed by forum entries are handed to NotificationAdapter, with an empty-state label
 * when both lists are empty. On failure the dialog is dismissed and the error message is toasted.
 * Each row in the list opens the matching message or form screen.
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
import com.dallevio.gta.bean.notifi.Notify
import com.dallevio.gta.bean.notifi.NotifyFormList
import com.dallevio.gta.bean.notifi.NotifyMessageList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import uz.mold.job.JobMate

class NotificationFragment : FilterFragment() {
    private val jobMate = JobMate()
    /**
     * Lazy, so the dialog is built on first use in onActivityCreated, when activity is already
     * available.
     */
    private val pd by lazy { ProgressDialog(activity) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notification, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.apply {
            statusBarColor = ContextCompat.getColor(this@NotificationFragment.context!!, R.color.grey)
        }
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener { activity?.onBackPressed() }
        pd.setMessage(getString(R.string.please_wait))
        // Because it cannot be cancelled, the dialog stays up until done, fail or onStop dismisses
        // it.
        pd.setCancelable(false)
        pd.show()
        jobMate.execute {
            // With no logged-in user the request is sent with an empty id.
            App.api.userNotification(id = Api.userInfo?.id ?: "").execute().run {
                if (isSuccessful)
                    body()
                else {
                    // The server's error body is parsed as Register, and its message becomes the
                    // text of the failure toast.
                    throw RuntimeException(Gson().fromJson(errorBody()?.string(), Register::class.java).message)
                }
            }
        }.done {
            pd.dismiss()
            showInfo(it!!)
        }.fail {
            pd.dismiss()
            Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
        // Dismissing here keeps the dialog from staying on screen after the fragment stops, even
        // if the request never reports back.
        pd.dismiss()
    }

    private fun showInfo(data: Notify) {
        // Results that arrive after the fragment is detached are dropped, since activity!! below
        // needs an attached fragment.
        if (!isAdded) {
            return
        }
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        recycler?.layoutManager = GridLayoutManager(activity!!, 1)
        // Both lists go into one List<Any>, with messages first and then forum entries, shown in a
        // single column; a null list counts as empty.
        recycler?.adapter = NotificationAdapter(activity!!).setItems(
                (data.data?.messages ?: listOf()) + (data.data?.forum ?: listOf()))
        // The empty label is hidden if either list has entries. For example, zero messages and two
        // forum entries hide it.
        if (!data.data?.messages.isNullOrEmpty() || !data.data?.forum.isNullOrEmpty()) {
            view?.findViewById<View>(R.id.tv_empty)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.tv_empty)?.visibility = View.VISIBLE
        }
    }

    /**
     * Renders two kinds of entries in one row layout and picks the binding by each item's runtime
     * type; the held Activity is used for strings and navigation.
     */
    class NotificationAdapter(val activity: Activity) : MyAdapter<Any>() {

        override fun onCreateViewHolder(v: ViewGroup, p1: Int): MyHolder {
            return MyHolder(View.inflate(v.context, R.layout.notification_item, null))
        }

        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            val itemView = holder.itemView
            // Message rows show the sender name and avatar, and tapping opens MessageInfoFragment
            // for item.im.
            if (item is NotifyMessageList) {
                itemView.findViewById<TextView>(R.id.tv_title).text = activity.getString(R.string.notification_new_message)
                itemView.findViewById<TextView>(R.id.tv_user_name).text = item.name
                Picasso.get().load("https://images.example" + item.ava)
                        .into(itemView.findViewById<ImageView>(R.id.iv_image))
                itemView.findViewById<View>(R.id.ll_item)?.setOnClickListener {
                    MainActivity.addContent(activity, MessageInfoFragment.newInstance(item.im))
                }
                itemView.findViewById<View>(R.id.cv_new_message).apply {
                    // The badge is hidden for an empty count or "0". A count of "3" shows the
                    // badge with 3.
                    visibility = if (TextUtils.isEmpty(item.new_messages) || "0" == item.new_messages) View.GONE else View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.tv_new_message).text = item.new_messages
            } else if (item is NotifyFormList) {
                itemView.findViewById<TextView>(R.id.tv_title).text = activity.getString(R.string.new_form)
                itemView.findViewById<TextView>(R.id.tv_user_name).text = item.theme
                itemView.findViewById<ImageView>(R.id.iv_image).setImageResource(R.drawable.ic_user)
                itemView.findViewById<View>(R.id.ll_item)?.setOnClickListener {
                    MainActivity.addContent(activity, FormInfoFragment.newInstance(item.id))
                }
                itemView.findViewById<View>(R.id.cv_new_message).apply {
                    visibility = if (TextUtils.isEmpty(item.new_answers) || "0" == item.new_answers) View.GONE else View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.tv_new_message).text = item.new_answers
            }
        }
    }

    companion object {
        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }
    }
}
