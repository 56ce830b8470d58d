/*
 * Shows a two-column grid of ad categories loaded from the API, where tapping a category opens
 * AddAdsInfoFragment for it. onActivityCreated wires the menu and notification buttons, then calls
 * requestCategory. requestCategory runs the network call as a JobMate job. On success, showResult
 * builds the grid adapter from the result; on failure, the request is retried or a toast is shown.
 * onStop calls stopListening on the same JobMate.
 */
package com.dallevio.gta.ui.ads

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.NotificationFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class AddAdsFragment : MoldFragment() {

    companion object {
        fun newInstance(): AddAdsFragment = AddAdsFragment()
    }

    /**
     * One JobMate per fragment, shared by the first request and every retry, and the one that
     * onStop tells to stop listening.
     */
    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_ads_category, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.iv_menu)
                ?.setOnClickListener { MainActivity.openDrawer(activity!!) }
        view?.findViewById<View>(R.id.iv_notification)
                ?.setOnClickListener {
                    // Notifications open only when Api.isAuth is true; otherwise showAuthDialog is
                    // called instead.
                    if (Api.isAuth) {
                        MainActivity.addContent(activity!!, NotificationFragment.newInstance())
                    } else {
                        showAuthDialog()
                    }
                }
        requestCategory()
    }

    private fun requestCategory() {
        jobMate.execute(object : ShortJob<CategoryData> {
            override fun execute(): CategoryData? {
                // The Retrofit call is executed synchronously inside the job, and a successful
                // body is returned as is, possibly null.
                val response = App.api.category().execute();
                if (response.isSuccessful) {
                    return response.body()
                } else {
                    // On an HTTP error, the error body is parsed as Register and its message
                    // becomes the exception text passed to onFail; a missing body or message gives
                    // a null text.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
            }
        })
                .done(object : Promise.OnDone<CategoryData> {
                    override fun onDone(data: CategoryData?) {
                        // The !! throws if a successful response carried no body.
                        showResult(data!!)
                    }
                })
                .fail(object : Promise.OnFail {
                    override fun onFail(e: Throwable) {
                        // noInternet gets a lambda that reruns requestCategory; the toast shows
                        // only when noInternet returns false.
                        if (!noInternet(e) { requestCategory() }) {
                            Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private fun showResult(data: CategoryData) {
        val view = requireView()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        // Span count 2 puts two categories on each row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.adapter = AdsCategoryAdapter(
                activity = activity!!,
                items = data.data?.filter { it.isService == false } ?: listOf())
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
    }

    class AdsCategoryAdapter(
            val activity: Activity,
            val items: List<CategoryDataList>
    ) : RecyclerView.Adapter<AdsCategoryHolder>() {
        override fun onCreateViewHolder(content: ViewGroup, index: Int): AdsCategoryHolder {
            // The item is inflated with a null parent, so the RecyclerView does not supply its
            // layout params at inflation.
            return AdsCategoryHolder(View.inflate(content.context, R.layout.new_ads_category_item, null))
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: AdsCategoryHolder, index: Int) {
            val item = items[index]
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            // The item's icon path is appended to a fixed base address.
            Picasso.get()
                    .load("http://catalog.example" + item.icon)
                    .into(holder.itemView.findViewById<ImageView>(R.id.iv_image))
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // content category -> ads info
                    MainActivity.addContent(activity, AddAdsInfoFragment.newInstance(item))
                }
            })
        }
    }

    /**
     * The holder caches no child views, so each bind looks them up with findViewById again.
     */
    class AdsCategoryHolder(view: View) : RecyclerView.ViewHolder(view)
}
