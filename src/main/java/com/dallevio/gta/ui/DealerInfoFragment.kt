/*
 * Shows one dealer or service record fetched by id, with its photo and map pager, contact actions,
 * opening hours and a list of user feedback, and lets the user leave feedback or get a route.
 * reloadContent starts two background jobs through jobMate, one for the record and one for its
 * feedback, and their results flow into showResult and showFeedback, which fill the inflated
 * layout and wire its click handlers. The last loaded record is kept in the companion's
 * cacheDealer so a recreated view can be filled before the network answers, and newInstance clears
 * it. The route button first obtains a location through setupLocation and the permission callback,
 * then opens a maps URL from the user's position to the record's coordinates. onStop stops
 * listening to jobs, removes location updates and cancels the locating dialog.
 */
package com.dallevio.gta.ui

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryDealerData
import com.dallevio.gta.bean.DealerFeedbackData
import com.dallevio.gta.bean.Schedule
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.common.MyLocationListener
import com.dallevio.gta.datasource.Api
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.dialog.Command
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate

class DealerInfoFragment : MoldFragment() {

    /**
     * Record id sent to the API; when null, "0" is sent instead.
     */
    private var id: String? = null
    /**
     * Compared with DEALER to choose the endpoint, so any value other than DEALER, including null,
     * takes the service endpoint.
     */
    private var type: String? = null
    /**
     * Starting point for the route; once non-null, the route button opens maps directly instead of
     * locating first.
     */
    private var userLocation: Location? = null
    /**
     * Kept so onStop can remove the listener; only setupLocation assigns it.
     */
    private var locationManager: LocationManager? = null

    /**
     * Only the first non-null location is stored, and later updates, including a second provider's
     * last known fix, are ignored. After storing it, the route button is clicked in code, and
     * because userLocation is now set that click opens the maps route.
     */
    private val locationListener = object : MyLocationListener() {
        override fun onLocationChanged(location: Location?) {
            if (isAdded && location != null) {
                if (userLocation == null) {
                    userLocation = location
                    view?.findViewById<View>(R.id.cv_route)?.callOnClick()
                }
            }
        }
    }

    /**
     * Shared by reloadContent and sendFeedBack; onStop calls stopListening on it.
     */
    val jobMate = JobMate()

    /**
     * Progress shown while waiting for a location. Being lazy, it is created on first use, which
     * needs an attached activity. It is dismissed when permission is refused or no provider is
     * enabled, and cancelled in onStop.
     */
    private val pd by lazy {
        android.app.ProgressDialog(activity!!)
    }

    companion object {
        public const val DEALER = "1"
        public const val SERVICE = "2"
        private const val REQUEST_LOCATION_PERMISSION = 1

        /**
         * Last record passed to showResult, shared across instances; onActivityCreated renders it
         * at once while a fresh load runs.
         */
        var cacheDealer: CategoryDealerData? = null

        fun newInstance(
            id: String,
            type: String,
            userLocation: Location? = null
        ): DealerInfoFragment {
            // Clearing here keeps a new screen from showing the previous record's data.
            cacheDealer = null

            val f = DealerInfoFragment()
            f.id = id
            f.type = type
            f.userLocation = userLocation
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dealer_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.window?.let { w ->
            w.statusBarColor = ContextCompat.getColor(context!!, R.color.grey)
        }


        reloadContent()
        // Runs after reloadContent has started its jobs, so the cached record fills the view
        // immediately and the network result later overwrites it.
        cacheDealer?.run { showResult(this) }
    }


    /**
     * The two jobs run independently: the record job drives a blocking progress dialog, the
     * feedback job shows none. On failure each passes noInternet a lambda that re-runs the whole
     * reload, and shows the error message as a toast when noInternet returns false.
     */
    public fun reloadContent() {
        val progressDialog = ProgressDialog(activity!!)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.show()
        jobMate.execute(uz.mold.job.ShortJob<CategoryDealerData> {
            var response: retrofit2.Response<CategoryDealerData>
            if (DEALER == type) {
                response = App.api.dealer(dealerId = id ?: "0").execute()
            } else {
                response = App.api.service(dealerId = id ?: "0").execute()
            }
            if (!response.isSuccessful) {
                // The error body is parsed as Register JSON and its message becomes the exception
                // message, which the fail handler shows as a toast.
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            }


            return@ShortJob response.body()
        }).done { result ->
            progressDialog.dismiss()
            showResult(result!!)
        }.fail { t ->
            progressDialog.dismiss()
            if (!noInternet(t) {
                    reloadContent()
                }) {
                Toast.makeText(activity!!, t.message, Toast.LENGTH_SHORT).show()
            }
        }

        jobMate.execute(uz.mold.job.ShortJob<DealerFeedbackData> {
            val response = App.api.dealerFeedback(dealerId = id ?: "0").execute()
            if (!response.isSuccessful) {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
            }

            return@ShortJob response.body()
        }).done { result ->
            showFeedback(result!!)
        }.fail { t ->
            if (!noInternet(t) {
                    reloadContent()
                }) {
                Toast.makeText(activity!!, t.message, Toast.LENGTH_SHORT).show()
            }
        }

        // The product section is hidden for the SERVICE type and shown for every other type.
        view?.findViewById<View>(R.id.ll_service_product)?.visibility = if (SERVICE == type) View.GONE else View.VISIBLE

        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

        /**
         * Clearing the container first keeps repeated reloads, such as the one after sending
         * feedback, from stacking duplicate rows. Each entry must have a non-null rating.
         */
        private fun showFeedback(data: DealerFeedbackData) {
            val li = LayoutInflater.from(activity)
            val ll = view?.findViewById<ViewGroup>(R.id.ll_feedbacks)
            ll?.removeAllViews()
            for (v in data.data) {
                val g = li.inflate(R.layout.dealer_feedback, null, false)
                val rb = g.findViewById<AppCompatRatingBar>(R.id.rating_bar)!!
                rb.rating = v.rating!!.toFloat()
                g.findViewById<TextView>(R.id.tv_id_user).text = v.userName
                g.findViewById<TextView>(R.id.tv_date).text = v.addedAt
                g.findViewById<TextView>(R.id.tv_message).text = v.comment
                ll?.addView(g)
            }
        }

        /**
         * Expects at least one item and renders only the first. Storing into cacheDealer first
         * lets the next view creation reuse this record.
         */
        private fun showResult(data: CategoryDealerData) {
            cacheDealer = data

            val item = data.data!![0]

            var images = ArrayList<String>()
            // Images are added only when both coordinates are present: the logo first, then a
            // static map of the point. With either coordinate empty the list stays empty, the
            // route card is hidden and the pager gets an empty adapter.
            if (!TextUtils.isEmpty(item.geo_lat) && !TextUtils.isEmpty(item.geo_lng)) {
                images.add("http://dealers.example${item.logo}")
                images.add("https://static-maps.yandex.ru/1.x/?l=map&pt=${item.geo_lng},${item.geo_lat},pm2rdm&z=18")
            }

            if (images.isNotEmpty()) {
                view?.findViewById<View>(R.id.cv_route)?.setOnClickListener {
                    // Without a location, the click shows the progress dialog and starts locating;
                    // the listener later clicks this view again, which then takes the other
                    // branch.
                    if (userLocation == null) {
                        pd.setMessage(getString(R.string.please_wait))
                        pd.show()
                        setupLocation()
                    } else {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=${userLocation?.latitude},${userLocation?.longitude}&daddr=${item.geo_lat},${item.geo_lng}")
                        )
                        startActivity(intent)
                    }
                }
            }

            view?.findViewById<View>(R.id.tv_see_all)?.setOnClickListener {
                MainActivity.addContent(activity!!, DealerAvtoFragment.newInstance(item))
            }

            view?.findViewById<View>(R.id.cv_route)?.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE

            view?.findViewById<ViewPager>(R.id.view_pager)?.visibility = View.VISIBLE
            view?.findViewById<ViewPager>(R.id.view_pager)?.adapter = DealerPageAdapter(images)
            view?.findViewById<TabLayout>(R.id.tab_layout)?.setupWithViewPager(view?.findViewById(R.id.view_pager))
            view?.findViewById<TextView>(R.id.tv_title)?.text = item.name
            view?.findViewById<TextView>(R.id.info_toolbar_title)?.text = item.name
            val addressTV = view?.findViewById<TextView>(R.id.tv_address)
            addressTV?.text = item.address
            addressTV?.setOnClickListener {
                // Toggles between two lines and unlimited, so each tap expands or collapses the
                // address.
                addressTV.maxLines = if (addressTV.maxLines == 2) Integer.MAX_VALUE else 2
            }
            view?.findViewById<TextView>(R.id.tv_desc)?.text = item.description
            view?.findViewById<TextView>(R.id.tv_viewer)?.text = item.viewed
            view?.findViewById<TextView>(R.id.tv_feedback_count)?.text = getString(R.string.feedback_count, item.reviews_count)
            view?.findViewById<RatingBar>(R.id.rating_bar)?.rating = item.rating!!.toFloat()
            // Messaging is offered only when the record has a message_im value; signed-out users
            // get the auth dialog instead.
            view?.findViewById<View>(R.id.ll_send_message)?.visibility =
                if (TextUtils.isEmpty(item.message_im)) View.GONE else View.VISIBLE
            view?.findViewById<View>(R.id.ll_send_message)?.setOnClickListener {
                if (Api.isAuth) {
                    MainActivity.addContent(
                        activity!!,
                        MessageInfoFragment.newInstance(item.message_im)
                    )
                } else {
                    showAuthDialog()
                }
            }

            view?.findViewById<View>(R.id.ll_call)?.visibility = if (item.hasPhone) View.VISIBLE else View.GONE
            view?.findViewById<View>(R.id.ll_call)?.setOnClickListener {
                // Calls with this fragment's id rather than item.id, and an empty name when the
                // item has none.
                dealerCall(id!!, item.name ?: "", {})
            }

            view?.findViewById<View>(R.id.ll_leave_feedback)?.setOnClickListener {
                if (Api.isAuth) {
                    // The dialog receives this fragment and the item's id as serviceId before it
                    // is shown.
                    val d = MyFeedbackDialog()
                    d.fragment = this
                    d.serviceId = item.id
                    d.show(activity?.supportFragmentManager, "feedback")
                } else {
                    showAuthDialog()
                }
            }

            val ll = view?.findViewById<ViewGroup>(R.id.ll_schedules)
            // Cleared so repeated showResult calls don't duplicate schedule rows.
            ll?.removeAllViews()

            try {
                val c = Calendar.getInstance()
                c.time = Date()

                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
                // the list with Sunday at 0; on a Wednesday (4) entry 3 is used. A list too short
                // for the index throws, the catch swallows it and the title keeps its previous
                // text.
                val schedule: Schedule? = item.schedule?.get(c.get(Calendar.DAY_OF_WEEK) - 1)
                view?.findViewById<TextView>(R.id.tv_time_title)?.text = "${schedule?.day}" +
                        ": ${schedule?.time}"

            } catch (t: Exception) {
                t.printStackTrace()
            }

            // Every schedule entry gets its own "day: time" row in the collapsible list.
            item.schedule?.forEach { schedule ->
                val v = View.inflate(activity!!, R.layout.z_text_view, null)
                v.findViewById<TextView>(R.id.tv_title).text = "${schedule.day}" +
                        ": ${schedule.time}"
                ll?.addView(v)
            }

            view?.findViewById<View>(R.id.ll_schedule_header)?.setOnClickListener {
                // Each header tap toggles the full schedule list between visible and gone.
                ll?.run { visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE }
            }
        }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
        locationManager?.removeUpdates(locationListener)
        // Touching pd here creates it if it was never used.
        pd.cancel()
    }


    /**
     * Sends the rating and note as two multipart text parts, updating existing feedback when the
     * dialog's update flag is set and adding new feedback otherwise. The progress dialog can't be
     * cancelled, so the user waits for the result.
     */
    public fun sendFeedBack(d: MyFeedbackDialog, serviceId: String, rating: String, note: String) {
        val progressDialog = android.app.ProgressDialog(activity)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.show()
        jobMate.execute(uz.mold.job.ShortJob<String> {
            val response: retrofit2.Response<*>
            if (d.update) {
                response =
                    App.api.feedbackUpdate(
                        serviceId,
                        RequestBody.create(MediaType.parse("multipart/form-data"), rating),
                        RequestBody.create(MediaType.parse("multipart/form-data"), note)
                    ).execute()
            } else {
                response =
                    App.api.feedbackAdd(
                        serviceId,
                        RequestBody.create(MediaType.parse("multipart/form-data"), rating),
                        RequestBody.create(MediaType.parse("multipart/form-data"), note)
                    ).execute()
            }
            if (!response.isSuccessful) {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }

            return@ShortJob response.body()
        }).done {
            progressDialog.dismiss()
            d.dismiss()
            // Reloading refreshes both the record and the feedback list so the new or edited entry
            // appears.
            reloadContent()
        }.fail { t ->
            progressDialog.dismiss()

            if (!noInternet(t) {
                    // The retry lambda resends with the same dialog and values.
                    sendFeedBack(d, serviceId, rating, note)
                }) {
                Toast.makeText(activity!!, t.message, Toast.LENGTH_SHORT).show()
            }
        }
    }



    /**
     * Rechecks the actual permission state instead of reading grantResults; either fine or coarse
     * access is enough to continue locating, otherwise the waiting dialog is closed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (isAdded) {
            if (requestCode == REQUEST_LOCATION_PERMISSION) {
                if (ActivityCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    setupLocation()
                } else {
                    pd.dismiss()
                }
            }
        }
    }

    private fun setupLocation() {
        // Locating proceeds when at least one of fine or coarse access is granted; with neither,
        // both are requested and onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), REQUEST_LOCATION_PERMISSION
            )
        } else {
            locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Each enabled provider either hands its last known fix straight to the listener or
            // registers for updates at least 5 ms and 10 m apart. If GPS already supplied a fix,
            // the network fix is still delivered but ignored because userLocation is set.
            if (isGpsEnabled) {
                val location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    locationListener.onLocationChanged(location)
                } else {
                    locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 10f, locationListener)
                }
            }
            if (isNetworkEnabled) {
                val location = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (location != null) {
                    locationListener.onLocationChanged(location)
                } else {
                    locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5, 10f, locationListener)
                }
            }
            // With no provider enabled the waiting dialog closes and an alert offers to open the
            // system location settings; both buttons play a sound.
            if (!isGpsEnabled && !isNetworkEnabled) {
                pd.dismiss()
                Dialog.alert().message(R.string.enable_location)
                    .negative(R.string.no, Command {
                        App.playSound()

                    })
                    .positive(R.string.open_setting, Command {
                        App.playSound()

                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

                    }).show(activity)
            }
        }
    }

}
