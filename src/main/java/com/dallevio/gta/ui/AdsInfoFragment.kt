/*
 * Shows the details of one announcement. Once the activity is created, it fetches the announcement
 * by id on a background job. It then fills the inflated layout with the title, price, view count,
 * relative date, photo pager, option rows, equipment list and contact actions. The id must be set
 * through newInstance before the fragment runs, since request reads it; a missing id is sent as
 * "0". A failed request either retries through the callback handed to noInternet or shows the
 * error message as a toast.
 */
package com.dallevio.gta.ui

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.AnnounceData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.datasource.Api
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class AdsInfoFragment : MoldFragment() {
    companion object {
        /**
         * Sets id directly as a field rather than through arguments; request sends it as the
         * announcement id.
         */
        fun newInstance(id: String): AdsInfoFragment {
            val f = AdsInfoFragment()
            f.id = id
            return f
        }
    }

    /**
     * Holds the last announcement passed to showResult.
     */
    private var data: AnnounceData? = null
    var id: String? = null
    /**
     * Filled by the announceCall callback when the call row is tapped.
     */
    var phones: List<String>? = null

    /**
     * Runs the request job; onStop calls stopListening on it.
     */
    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ads_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Started after the view exists, because showResult finds every widget through view.
        request()
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    fun request() {
        jobMate.execute(object : ShortJob<AnnounceData> {
            override fun execute(): AnnounceData? {
                // The call runs synchronously inside the job's execute.
                val response = App.api.announce(announceId = id ?: "0").execute()
                if (response.isSuccessful) {
                    return response.body()
                } else {
                    // On an error status, the error body is parsed as Register and its message
                    // becomes the exception message, which onFail shows in the toast.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
            }
        }).done(object : Promise.OnDone<AnnounceData> {
            override fun onDone(data: AnnounceData?) {
                // Asserts the body is non-null, so an empty successful response throws here.
                showResult(data!!)
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                // noInternet gets a callback that calls request again; the toast is shown only
                // when noInternet returns false.
                if (!noInternet(e) {
                    request()
                }) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun getDateString(dateString: String): String {
        // The pattern expects text like "05.03.2021 10:30", with hh as the 12-hour field; text
        // that fails to parse is returned unchanged.
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy hh:mm")
        val date: Date
        try {
            date = simpleDateFormat.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            return dateString
        }

        // Formats at day resolution, so a date two days before now gives a string like "2 days
        // ago".
        return DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
    }

    private fun showResult(data: AnnounceData) {
        this.data = data
        val mInflater = LayoutInflater.from(activity!!)

        // Only the first element of data.data is shown; an empty list throws here.
        val annonce = data.data[0]
        // Hides the contact block when the logged-in user owns the announcement; with no userInfo,
        // the layout's visibility is left as is.
        Api.userInfo?.let {
            view?.findViewById<View>(R.id.ll_contact_post)?.visibility = when {
                it.id == annonce.owner.id -> View.GONE
                else -> View.VISIBLE
            }
        }

        view?.findViewById<TextView>(R.id.tv_title)?.text = annonce.name
        view?.findViewById<TextView>(R.id.info_toolbar_title)?.text = annonce.name
        view?.findViewById<TextView>(R.id.info_toolbar_title)?.gravity = Gravity.CENTER_HORIZONTAL
        view?.findViewById<TextView>(R.id.tv_price)?.text = annonce.price
        view?.findViewById<TextView>(R.id.tv_viewer)?.text = annonce.viewed
        view?.findViewById<TextView>(R.id.tv_last_visit)?.text = getDateString(annonce.addedAt)
        view?.findViewById<ViewPager>(R.id.view_pager)?.let {
            it.adapter = AdsPageAdapter(data.data[0].photos)
        }
        // The tabs follow the pages of the photo pager.
        view?.findViewById<TabLayout>(R.id.tab_layout)?.setupWithViewPager(view?.findViewById(R.id.view_pager))
        view?.findViewById<LinearLayout>(R.id.ll_head_spec)?.let {
            // The section is hidden only when both mileage and main options are empty.
            it.visibility = if (TextUtils.isEmpty(annonce.mileage) && data.data[0].mainOptions.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Clears rows left by an earlier showResult call before adding new ones.
            it.removeAllViews()
            // Row index used for shading: when mileage is present it takes index 0, so the first
            // option group gets the dark background.
            var options = 0
            if (!TextUtils.isEmpty(annonce.mileage)) {
                val item = mInflater.inflate(R.layout.ads_info_options_item, null, false)
                item?.findViewById<TextView>(R.id.option_label)?.text = getString(R.string.post_milleage)
                item?.findViewById<TextView>(R.id.option_value)?.text = annonce.mileage
                it.addView(item)
                options++
            }
            // Each group becomes one row labelled "name:", with its option names joined, e.g.
            // options A and B give "A, B".
            data.data[0].mainOptions?.map { it.group }?.forEach { group ->
                val item = mInflater.inflate(R.layout.ads_info_options_item, null, false)
                // Alternate the row background
                if (options % 2 == 1) item?.findViewById<View>(R.id.option_holder)?.setBackgroundColor(
                        ContextCompat.getColor(this.context!!, R.color.dark_grey)
                )
                item?.findViewById<TextView>(R.id.option_label)?.text = group.name + ":"
                item?.findViewById<TextView>(R.id.option_value)?.text = group.options.joinToString(", ") { it.name }
                it.addView(item)
                options++
            }
        }
        view?.findViewById<TextView>(R.id.tv_desc)?.text = data.data[0].description
        val equipmentList = view?.findViewById<ViewGroup>(R.id.ll_ads_equipment)
        equipmentList?.removeAllViews()
        // The equipment header is hidden when otherOptions is null or empty.
        view?.findViewById<View>(R.id.ll_head_equip)?.visibility = if (data.data[0].otherOptions.isNullOrEmpty()) View.GONE else View.VISIBLE
        data.data[0].otherOptions?.map { EquipmentItem(it.group.name, it.group.options.joinToString(", ") { it.name }) }?.forEach {
            val equip = mInflater.inflate(R.layout.ads_equipment_item, null, false)
            equip.findViewById<TextView>(R.id.tv_title).text = it.title
            equip.findViewById<TextView>(R.id.tv_value).text = it.value
            // The divider is hidden on every row whose group name equals the last group's name,
            // including an earlier row with the same name.
            if (it.title == data.data[0].otherOptions!!.last().group.name) {
                equip.findViewById<View>(R.id.divider).visibility = View.GONE
            }
            equipmentList?.addView(equip)
        }
        // The message row is shown only when the owner has a message_im value.
        view?.findViewById<View>(R.id.ll_send_message)?.visibility = if (TextUtils.isEmpty(annonce.owner.message_im)) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.ll_send_message)?.setOnClickListener {
            // Users who are not authenticated get showAuthDialog instead of the message screen.
            if (Api.isAuth) {
                MainActivity.appendContent(activity!!, MessageInfoFragment.newInstance(annonce.owner.message_im))
            } else showAuthDialog()
        }
        // hasPhone is asserted non-null; false hides the call row.
        view?.findViewById<View>(R.id.ll_call)?.visibility = if (!annonce.owner.hasPhone!!) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.ll_call)?.setOnClickListener {
            // The callback stores the returned phone list in phones.
            announceCall(id!!, annonce.owner.name) {
                phones = it
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the execute in request and called on every stop of the fragment.
        jobMate.stopListening()
    }
}
