/*
 * Shows the models of one brand as a single-column list whose rows open a detail screen for the
 * chosen model. The brand is sent as JSON in the fragment's arguments and read back in
 * onActivityCreated. requestWikiModel then fetches the list through jobMate, or reuses the data
 * already kept in mModelData. showResult stores that data and installs a new adapter. The list's
 * scroll position goes through the instance-state bundle, and onStop detaches the job before
 * onStart decides whether to ask again.
 */
package com.dallevio.gta.ui

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.WikiBrandDataList
import com.dallevio.gta.bean.WikiModelData
import com.dallevio.gta.bean.WikiModelDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.google.gson.Gson
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class WikiModelFragment : FilterFragment() {

    companion object {
        /**
         * Held in the companion, so every adapter click reads the brand of the shown list; the
         * fragment's arguments keep it too, and onActivityCreated takes it back from them, as a
         * fragment the system recreates finds the companion empty.
         */
        var mBrand: WikiBrandDataList? = null

        fun newInstance(brand: WikiBrandDataList): WikiModelFragment {
            val fragment = WikiModelFragment()

            mBrand = brand
            fragment.arguments = Bundle().apply { putString("brand", Gson().toJson(brand)) }

            return fragment
        }
    }

    var mModelData: WikiModelData? = null

    private val jobMate = JobMate()

    val BUNDLE_RECYCLER_LAYOUT = "BUNDLE_RECYCLER_LAYOUT"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wiki_model, container, false)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            val savedRecyclerLayoutState = savedInstanceState.getParcelable<Parcelable>(BUNDLE_RECYCLER_LAYOUT)

            // The ?. chain skips the restore when there is no view or no layout manager;
            // onActivityCreated has already set a GridLayoutManager by this point in the
            // lifecycle.
            view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager?.onRestoreInstanceState(savedRecyclerLayoutState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The saved value is null when there is no view, and the restore above then receives null.
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, view?.findViewById<RecyclerView>(R.id.recycler)?.layoutManager?.onSaveInstanceState())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This replaces the companion value with the copy parsed from the JSON that newInstance
        // wrote.
        mBrand = Gson().fromJson(arguments?.getString("brand"), WikiBrandDataList::class.java)
        view!!.findViewById<TextView>(R.id.tv_title).text = mBrand!!.name

        val recycler = view!!.findViewById<RecyclerView>(R.id.recycler)
        // A span count of 1 makes the grid a single column.
        recycler.layoutManager = GridLayoutManager(context, 1)

        requestWikiModel()
    }

    fun requestWikiModel() {
        // A non-null mModelData means the list was already fetched for this instance, so a second
        // onActivityCreated rebuilds the adapter from it without another call.
        if (mModelData == null) {
            jobMate.execute(object : ShortJob<WikiModelData> {
                override fun execute(): WikiModelData? {
                    val response = App.api.wikiModel(brandId = mBrand!!.id).execute()

                    if (response.isSuccessful) {
                        return response.body()
                    } else {
                        // A failed HTTP reply becomes an exception whose message is parsed from
                        // the error body as Register; fail shows that message in a toast.
                        throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                    }
                }
            }).done {
                showResult(it!!)
            }.fail {
                // The lambda passed to noInternet calls requestWikiModel again; the toast shows
                // only when noInternet returns false.
                if (!noInternet(it) {
                    requestWikiModel()
                }) {
                    Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            showResult(mModelData!!)
        }
    }

    private fun showResult(data: WikiModelData) {
        mModelData = data

        val recycler = view!!.findViewById<RecyclerView>(R.id.recycler)

        // A null model list shows as an empty list, not an error.
        recycler.adapter = WikiModelAdapter(activity!!, data.data ?: emptyList())
    }

    /** Set at stop when the list had not come yet; its result is dropped, so onStart asks again. */
    private var reloadOnStart = false

    override fun onStart() {
        super.onStart()
        if (reloadOnStart) {
            reloadOnStart = false
            requestWikiModel()
        }
    }

    override fun onStop() {
        super.onStop()
        // jobMate.stopListening detaches the done and fail callbacks while the fragment is
        // stopped.
        reloadOnStart = mModelData == null
        jobMate.stopListening()
    }

    class WikiModelAdapter(val activity: Activity, val items: List<WikiModelDataList>) : RecyclerView.Adapter<WikiModelHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, index: Int): WikiModelHolder {
            // The row is inflated without a parent, so its root layout parameters are not resolved
            // against the RecyclerView.
            return WikiModelHolder(View.inflate(parent.context, R.layout.wiki_model_item, null))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: WikiModelHolder, i: Int) {
            val item = items[i]
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name

            holder.itemView.setOnClickListener {
                // The brand comes from the companion, not from this adapter, so a click uses
                // whichever brand was stored there last.
                MainActivity.appendContent(activity, WikInfoFragment.newInstance(mBrand!!, item))
            }
        }
    }

    class WikiModelHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
