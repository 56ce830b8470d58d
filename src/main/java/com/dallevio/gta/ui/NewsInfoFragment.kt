/*
 * Shows a single news item. The fragment inflates its layout and, once the activity exists,
 * fetches the item through App.api on a jobMate background job. A successful response fills the
 * title, HTML body, date and image. A failure is offered to noInternet with a retry callback, or
 * else shown as a toast. The id lives in the arguments set by newInstance, and onStop calls
 * jobMate.stopListening.
 */
package com.dallevio.gta.ui

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.NewData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import uz.mold.job.JobMate

class NewsInfoFragment : FilterFragment() {
    /**
     * Kept in the arguments by newInstance, so a fragment the system recreates asks for the same
     * news.
     */
    private val newsId: String? get() = arguments?.getString("newsId")
    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.news_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requestNewInfo()
    }

    internal fun requestNewInfo() {
        jobMate.execute {
            // A missing id is sent as an empty string instead of skipping the request.
            App.api.newInfo(newsId = newsId ?: "").execute().run {
                // A failed response has its error body parsed as Register, and that message
                // becomes the exception handed to fail.
                if (isSuccessful) body() else throw RuntimeException(Gson().fromJson(errorBody()?.string(), Register::class.java)?.message)
            }
        }.done {
            showResult(it!!)
        }.fail {
            // noInternet receives this method as its retry action; the toast appears only when
            // noInternet returns false.
            if (!noInternet(it) { requestNewInfo() })
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showResult(data: NewData) {
        // Only the first entry of the response list is shown, so data must be non-null and
        // non-empty.
        val news = data.data!![0]
        view!!.findViewById<TextView>(R.id.tv_title).text = news.name
        view!!.findViewById<TextView>(R.id.tv_message).text = Html.fromHtml(news.text)
        view!!.findViewById<TextView>(R.id.tv_date).text = news.addedAt
        // The image field is appended to a fixed host prefix, so it is used as a path.
        Picasso.get().load("http://images.example" + news.image).into(view!!.findViewById<ImageView>(R.id.iv_image))
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
    }

    companion object {
        fun newInstance(newsId: String): NewsInfoFragment {
            return NewsInfoFragment().apply {
                arguments = Bundle().apply { putString("newsId", newsId) }
            }
        }
    }
}
