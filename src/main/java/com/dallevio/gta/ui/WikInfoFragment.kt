/*
 * Shows wiki details for one brand and model. The title is built from both names, and a request
 * for the model's info then fills an image and a two-tab area (description and equipment) from the
 * first entry of the result. onActivityCreated restores brand and model before requestWikiInfo
 * runs, because the request reads mModel's id. The result arrives through JobMate's done and fail
 * callbacks. Switching tabs rebuilds ll_tab_content from the entry already loaded instead of
 * requesting again.
 */
package com.dallevio.gta.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.bean.WikiBrandDataList
import com.dallevio.gta.bean.WikiInfoData
import com.dallevio.gta.bean.WikiInfoDataList
import com.dallevio.gta.bean.WikiModelDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate

class WikInfoFragment : FilterFragment() {

    companion object {
        /**
         * Brand and model are held in companion fields, so every instance shares them and each
         * newInstance call overwrites them; the fragment's arguments keep them too, and
         * onActivityCreated takes them back from there, as a fragment the system recreates finds
         * the companion empty.
         */
        private var mBrand: WikiBrandDataList? = null
        var mModel: WikiModelDataList? = null

        /**
         * Both objects are serialized to JSON under the keys "brand" and "model", which
         * onActivityCreated parses back.
         */
        fun newInstance(brand: WikiBrandDataList, model: WikiModelDataList): WikInfoFragment {
            mBrand = brand
            mModel = model
            return WikInfoFragment().apply {
                arguments = Bundle().apply {
                    putString("brand", Gson().toJson(brand))
                    putString("model", Gson().toJson(model))
                }
            }
        }
    }

    /**
     * There is one JobMate per fragment instance, and onStop calls stopListening on it.
     */
    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wiki_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // context!! requires the fragment to be attached when this runs.
        activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)

        // The arguments must carry both keys: a missing key gives null from getString, Gson
        // returns null for null input, and the !! on the next line would then throw.
        mBrand = Gson().fromJson(arguments?.getString("brand"), WikiBrandDataList::class.java)
        mModel = Gson().fromJson(arguments?.getString("model"), WikiModelDataList::class.java)
        // The title is both names joined by ", ", so names X and Y give "X, Y".
        view!!.findViewById<TextView>(R.id.tv_title).text = "${mBrand!!.name}, ${mModel!!.name}"

        requestWikiInfo()
    }

    internal fun requestWikiInfo() {
        jobMate.execute<WikiInfoData> {
            val response = App.api.wikiInfo(lineupId = mModel!!.id).execute()
            // The || short-circuits, so nothing is thrown on success; otherwise the error body is
            // parsed as Register, and its message, which may be null, becomes the exception text
            // passed to fail.
            response.isSuccessful || throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            response.body()
        }.done {
            // it!! requires a non-null body, so a successful response with no body throws here.
            showResult(it!!)
        }.fail {
            // noInternet receives a retry lambda that calls requestWikiInfo again; only when it
            // returns false does the toast branch run, and that branch yields true.
            noInternet(it) {
                requestWikiInfo()
            } || run {
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
                true
            }
        }
    }

    private fun showResult(data: WikiInfoData) {
        // Only the first entry is shown, so data must be non-null and non-empty, or the !! or [0]
        // throws.
        data.data!![0].let { item ->

            Picasso.get().load("http://media.example" + item.image).into(view!!.findViewById<ImageView>(R.id.iv_image))

            view!!.findViewById<TabLayout>(R.id.tl_types).run {
                // Clearing first keeps a repeated result, for example after a retry, from stacking
                // duplicate tabs.
                removeAllTabs()
                addTab(newTab().apply { text = getString(R.string.description) })
                addTab(newTab().apply { text = getString(R.string.equipment) })

                // The listener is attached only after the tabs are added, so the first tab's
                // content is drawn explicitly here.
                showTabInfo(0, item)

                setOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Each selection redraws from the same captured item; no new request is
                        // made.
                        showTabInfo(tab.position, item)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {}

                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })
            }
        }
    }

    /**
     * Position 0 shows the description and any other position shows equipment; emptying the
     * container first makes a tab switch replace the content instead of appending to it.
     */
    private fun showTabInfo(position: Int, item: WikiInfoDataList) {
        val group = view?.findViewById<ViewGroup>(R.id.ll_tab_content)
        group?.removeAllViews()

        if (position == 0) {
            val v = View.inflate(activity, R.layout.z_text_view, null)
            v.findViewById<TextView>(R.id.tv_title).run {
                text=item.description
            }
            group?.addView(v)
        }
        else {
            // When performances is null the container stays empty.
            item.performances?.let { performances->
                val equipments = performances.map {
                    // Each group becomes one row titled with its name, whose value joins its
                    // option names with ", ", so options A and B give "A, B".
                    EquipmentItem(it.group.name, it.group.options.map { it.name }.joinToString(", "))
                }
                equipments.forEach {
                    val v = View.inflate(activity, R.layout.ads_equipment_item, null)
                    v.findViewById<TextView>(R.id.tv_title).text = it.title
                    v.findViewById<TextView>(R.id.tv_value).text = it.value
                    group?.addView(v)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // In this class requestWikiInfo is called only from onActivityCreated and from the retry
        // lambda, so a later onStart does not send the request again.
        jobMate.stopListening()
    }
}
