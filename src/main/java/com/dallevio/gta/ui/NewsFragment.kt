/*
 * Shows a list of news entries fetched from the API and opens a detail screen when one is tapped.
 * Once the activity is created, the fragment tints the status bar and calls requestNews, which
 * runs the request through jobMate. A successful body goes to showResult, which maps each entry
 * into a NewsItem and installs a NewAdapter on the recycler. A failure goes either to the
 * inherited no-internet handling, with requestNews as the retry, or to a toast. onStop stops
 * jobMate from delivering further results.
 */
package com.dallevio.gta.ui

import android.app.Activity
import android.os.Bundle
import android.text.Html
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
import com.dallevio.gta.bean.NewData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class NewsFragment : FilterFragment() {

    companion object {
        fun newInstance() = NewsFragment()
    }

    /**
     * One JobMate per fragment instance, so that onStop can stop listening for the pending news
     * request.
     */
    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.news, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.let { it.statusBarColor = ContextCompat.getColor(context!!, R.color.grey) }

        requestNews()
    }

    fun requestNews() {
        jobMate
                .execute(
                        ShortJob {
                            val response = App.api.newList().execute()
                            // A non-success response throws with the message read from the error
                            // body as Register; the safe call leaves the message null when there
                            // is no error body to parse.
                            if (!response.isSuccessful) throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                            response.body()
                        })
                .done { showResult(it!!) }
                .fail { if (noInternet(it) { requestNews() }) return@fail; Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show() }
    }

    private fun showResult(data: NewData) {
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recycler)
        // A grid with a span count of 1 lays the items out as a single vertical column.
        recyclerView.layoutManager = GridLayoutManager(context, 1)
        val items = mutableListOf<NewsItem>()
        // A null data list gives an empty adapter rather than an error; image, name, short and
        // addedAt fill url, title, message and date in that order.
        data.data?.forEach { news -> items.add(NewsItem(news.id, news.image, news.name, news.short, news.addedAt)) }
        recyclerView.adapter = NewAdapter(activity!!, items)
    }

    class NewAdapter(val activity: Activity, val items: List<NewsItem>) : RecyclerView.Adapter<NewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): NewHolder {
            return NewHolder(View.inflate(parent.context, R.layout.news_item, null))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: NewHolder, position: Int) {
            with(holder.itemView) {
                val item = items[position]

                findViewById<TextView>(R.id.tv_title).text = item.title ?: ""
                // The short text is rendered as HTML, and a null title, message or date falls back
                // to empty text.
                findViewById<TextView>(R.id.tv_message).text = Html.fromHtml(item.message ?: "")
                findViewById<TextView>(R.id.tv_date).text = item.date ?: ""
                val url = item.url
                val image = findViewById<ImageView>(R.id.iv_image)

                // A null or empty image path hides the ImageView, so the row collapses with no
                // blank image slot.
                if (TextUtils.isEmpty(url ?: ""))
                    image?.visibility = View.GONE
                else {
                    image?.visibility = View.VISIBLE
                    // The path is appended straight to the host prefix with no separator, so it
                    // has to begin with a slash, as in /img/a.jpg.
                    Picasso.get().load("http://news-site.example${item.url}").into(image)
                }

                // Tapping a row opens the detail fragment for that item's id through
                // MainActivity.addContent, using the activity passed to the adapter.
                setOnClickListener {
                    MainActivity.addContent(activity, NewsInfoFragment.newInstance(item.id))
                }
            }
        }

    }

    class NewHolder(v: View) : RecyclerView.ViewHolder(v)
    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
    }

    /**
     * url holds the image path and date holds addedAt.
     */
    class NewsItem(val id: String, val url: String?, val title: String?, val message: String?, val date: String?)
}
