/*
 * Shows the dealers of one service category as placemarks on a Yandex map that is centred on the
 * device's position. requestCategory loads the dealer list in a background job into the shared
 * companion list. showAutoService then redraws the map: a radar marker at the current location, a
 * camera move to it, and one tappable placemark per dealer in the nearest dealer's city.
 * setupLocation handles permissions, reads last known fixes or subscribes the listener, and each
 * accepted fix calls onMapReady(false) to redraw. The companion fields keep location, fix count,
 * last icon and dealers across instances, so newInstance resets some of them before a fragment is
 * used.
 */
package com.dallevio.gta

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.dallevio.gta.bean.CategoryDataSubCategory
import com.dallevio.gta.bean.CategoryDealerData
import com.dallevio.gta.bean.CategoryDealerList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.common.MyLocationListener
import com.dallevio.gta.ui.DashboardFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.ui_view.ViewProvider
import uz.mold.dialog.Command
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class AutoServiceYaMapFragment : MoldFragment() {

    /**
     * Receives fixes from the GPS and network providers. Each accepted fix is stored in the shared
     * location and triggers a redraw without asking for location again.
     */
    private val locationListener = object : MyLocationListener() {
        // Wall-clock time of the last accepted fix. Zero means no fix has been accepted yet, so
        // the first fix always passes the two-second gate.
        var lastTakeLocation = 0L
        // When a provider is switched on, setupLocation runs again so that provider's last known
        // fix is read or updates are subscribed.
        override fun onProviderEnabled(provider: String) {
            setupLocation()
        }

        override fun onLocationChanged(findLocation: Location) {
            // ignore updates arriving less than 2 seconds apart
            if (lastTakeLocation != 0L && System.currentTimeMillis() - lastTakeLocation < 2000) return
            lastTakeLocation = System.currentTimeMillis()
            // The counter restarts when no fix is held, so the first fix makes it 1 and
            // showAutoService zooms to 15 once. Later fixes keep the user's zoom, azimuth and
            // tilt.
            if (location == null) locationCounter = 0
            location = findLocation
            locationCounter++
            onMapReady(false)
        }
    }
    /**
     * Category id sent to the service call. newInstance sets it and requestCategory reads it as
     * its default, so it must be set before onActivityCreated.
     */
    lateinit var mCategoryId: String

    /**
     * When not null, this icon is drawn on every placemark instead of each dealer's own logo.
     */
    var mIcon: String? = null

    /**
     * Runs the network job off the main thread and delivers done or fail callbacks. onStop stops
     * listening, so no callback arrives after that.
     */
    private val jobMate = JobMate()
    /**
     * Created on first use, so an activity must be attached when it is first touched.
     */
    internal val pd: ProgressDialog by lazy { ProgressDialog(activity!!) }

    private var locationManager: LocationManager? = null

    var mapview: MapView? = null

    var subCategory: CategoryDataSubCategory? = null
    /**
     * The MapKit key must be set before initialize, and both must run before the MapView from
     * onCreateView is used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapKitFactory.setApiKey(App.instance.getString(R.string.yandex_map_key))
        MapKitFactory.initialize(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.auto_service, container, false)
        mapview = v.findViewById<MapView>(R.id.map_view)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The traffic layer starts hidden. Each tap on the traffic button flips it and swaps the
        // button icon to match.
        val trafficLayer = MapKitFactory.getInstance().createTrafficLayer(mapview!!.mapWindow)
        view?.findViewById<View?>(R.id.cv_traffic)?.setOnClickListener {
            trafficLayer.isTrafficVisible = !trafficLayer.isTrafficVisible
            view?.findViewById<ImageView?>(R.id.iv_traffic)
                ?.setImageResource(if (trafficLayer.isTrafficVisible) R.drawable.ic_traffic_enable else R.drawable.ic_traffic_disable)
        }
        // Dealers are fetched once per view creation. Later location-driven redraws only rebuild
        // placemarks from the cached items.
        requestCategory();
    }

    /**
     * Shows a non-cancelable progress dialog, fetches the dealers for categoryId, and on success
     * replaces the shared items and redraws. The lambda passed to noInternet repeats the request
     * with the same arguments. When noInternet returns false, the error message is shown in a
     * toast instead.
     */
    fun requestCategory(categoryId: String = mCategoryId, icon: String? = mIcon) {
        // Stored so that later redraws triggered by location, which pass no icon, keep using this
        // icon.
        lastIcon = icon
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<CategoryDealerData?> {
            @Throws(Exception::class)
            override fun execute(): CategoryDealerData? {
                val response = App.api.categoryService(serviceId = categoryId).execute()
                if (!response.isSuccessful) {
                    // A reply that is not successful becomes an exception carrying the message
                    // parsed from the error body as Register. This routes it to the fail callback.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
                }
                return response.body()
            }
        }).done(object : Promise.OnDone<CategoryDealerData?> {
            override fun onDone(data: CategoryDealerData?) {
                pd.dismiss()
                // Items are replaced only while the fragment is attached. The redraw below still
                // runs, but it posts work only if activity is not null.
                if (isAdded) {
                    items.clear()
                    items.addAll(data!!.data ?: emptyList())
                }
                showAutoService(icon)
            }
        }).fail(object : Promise.OnFail {
            override fun onFail(e: Throwable) {
                pd.dismiss()
                if (!noInternet(e) {
                        requestCategory(categoryId, icon)
                    }) {
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Rebuilds all map objects on the UI thread from the shared items. Without a location the city
     * stays empty and every dealer is shown. With a location, the camera follows it and only
     * dealers in the nearest dealer's city are kept.
     */
    private fun showAutoService(categoryIcon: String? = null) {
        activity?.runOnUiThread {
            var categoryIcon = categoryIcon
            // A null argument falls back to the icon from the last request, so location redraws
            // keep the category icon.
            if (categoryIcon == null && lastIcon != null) categoryIcon = lastIcon
            // All placemarks are removed first, so each call draws the full set from scratch.
            mapview!!.map.mapObjects.clear()
            var city = ""
            if (location != null) {
                // set item for my location on the map
                val ll = View.inflate(activity!!, R.layout.z_ya_map_item, null)
                ll.findViewById<ImageView>(R.id.iv_image).setImageResource(R.drawable.ic_radar2)
                mapview?.map?.mapObjects?.addPlacemark(
                    Point(location!!.latitude, location!!.longitude),
                    ViewProvider(ll)
                )
                // First fix: centre at zoom 15 with no rotation or tilt.
                if (locationCounter == 1) {
                    val cp = CameraPosition(
                        Point(location!!.latitude, location!!.longitude),
                        15f,
                        0F,
                        0f
                    )
                    mapview!!.map.move(
                        cp,
                        Animation(Animation.Type.SMOOTH, 1F),
                        null
                    )
                } else if (locationCounter > 1) {
                    // Later fixes recentre but keep the current zoom, azimuth and tilt. The values
                    // 15, 0 and 0 are used only if the camera position is null.
                    val cp = mapview?.map?.cameraPosition
                    mapview!!.map.move(
                        CameraPosition(
                            Point(location!!.latitude, location!!.longitude),
                            cp?.zoom ?: 15f,
                            cp?.azimuth ?: 0f,
                            cp?.tilt ?: 0F
                        ),
                        Animation(Animation.Type.SMOOTH, 1F),
                        null
                    )
                }
                // only services in the city of the nearest dealer are shown
                val myLoc = LatLng(location!!.latitude, location!!.longitude)
                // Linear search for the nearest dealer. For example, dealers 800 m away in city A
                // and 3000 m away in city B end with distance 800 and city A. On a tie the earlier
                // item is kept. If the nearest dealer's city is null, city becomes empty and no
                // filter applies.
                var distance = 999999999
                for (item in items) {
                    val destination =
                        LatLng(item.geo_lat.toDouble(), item.geo_lng.toDouble())
                    val delta = Util.distanceBetweenInMeter(myLoc, destination)
                    if (distance > delta) {
                        city = item.city ?: ""
                        distance = delta
                    }
                }
            }
            val filteredItems = ArrayList<CategoryDealerList>()
            for (item in items) {
                // An empty city, from no location or no items, keeps every item.
                if (TextUtils.isEmpty(city) || city == item.city) filteredItems.add(item)
            }
            val serviceItems = ArrayList<AutoServiceYaMapItem>(filteredItems.size)
            for (item in filteredItems) {
                serviceItems.add(
                    AutoServiceYaMapItem(
                        item.id,
                        item.name ?: "",
                        item.address ?: "",
                        item.geo_lat.toDouble(),
                        item.geo_lng.toDouble(),
                        emptyList(),
                        categoryIcon ?: item.logo ?: ""
                    )
                )
            }
            for (item in serviceItems) {
                val ll = View.inflate(activity!!, R.layout.z_ya_map_item, null)
                // The logo value is appended to a fixed base, and Picasso loads the image into the
                // placemark's view asynchronously.
                Picasso.get().load("http://media.example" + item.logo).into(ll.findViewById<ImageView>(R.id.iv_image))
                val placemark = mapview?.map?.mapObjects?.addPlacemark(
                    Point(item.lat, item.lng),
                    ViewProvider(ll)
                )
                // Tapping a placemark plays a sound and opens ServiceInfoDialog with that dealer
                // and the current location. Returning true marks the tap as handled.
                placemark?.addTapListener(object : MapObjectTapListener {
                    override fun onMapObjectTap(
                        mapObject: MapObject,
                        point: Point
                    ): Boolean {
                        App.playSound()
                        val dialog = ServiceInfoDialog()
                        dialog.item = item
                        dialog.location = location
                        dialog.show(activity!!.supportFragmentManager, ServiceInfoDialog::class.java.name)
                        return true
                    }
                })
            }
        }
    }

    /**
     * Pauses the map and MapKit, detaches the job callbacks, stops location updates and hides the
     * progress dialog, so nothing reaches the fragment while it is stopped.
     */
    override fun onStop() {
        super.onStop()
        mapview?.onStop()
        MapKitFactory.getInstance().onStop();
        jobMate.stopListening()
        locationManager?.removeUpdates(locationListener)
        pd.dismiss()
    }

    /**
     * When the dashboard hosts this fragment, it shows the sub-category bar with the chosen name
     * or a prompt. It also shows the list button and hides the map button. The fix count is then
     * reset so the next fix recentres at zoom 15. Finally, onMapReady asks for location and
     * redraws at once if a fix is already held.
     */
    override fun onStart() {
        super.onStart()
        val contentFragment = MainActivity.getContentFragment(activity!!)
        if (contentFragment is DashboardFragment) {
            contentFragment.view?.findViewById<View?>(R.id.hsv_sub_category)?.visibility = View.VISIBLE
            contentFragment.view?.findViewById<TextView?>(R.id.tv_sub_category)?.text =
                if (subCategory == null) getString(R.string.select_sub_category) else subCategory!!.name
            DashboardFragment.postSubCat = subCategory
            contentFragment.view?.findViewById<View?>(R.id.iv_service_list)?.visibility = View.VISIBLE
            contentFragment.view?.findViewById<View?>(R.id.iv_service_map)?.visibility = View.GONE
            DashboardFragment.serviceList = false
        }
        mapview?.onStart()
        MapKitFactory.getInstance().onStart();
        locationCounter = 0
        onMapReady();
    }

    /**
     * The listener passes false because it already holds a new fix and must not ask for location
     * again. Without a stored location nothing is drawn.
     */
    fun onMapReady(callLocation: Boolean = true) {
        if (callLocation)
            setupLocation();
        if (location != null) showAutoService()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Either permission is enough. Fine is checked first, then coarse, and setupLocation runs
        // if either is granted. If both are denied, nothing happens.
        if (isAdded) when (requestCode) {
            REQUEST_LOCATION_PERMISSION -> if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                setupLocation()
            } else if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                setupLocation()
            }
        }
    }

    /**
     * If neither permission is granted, it requests both and returns; the answer comes back
     * through onRequestPermissionsResult. Otherwise each enabled provider either feeds its last
     * known fix straight to the listener or subscribes it for updates every 5 s or 10 m. If both
     * providers return a last known fix, the network fix arrives within 2 s of the GPS one and the
     * listener drops it.
     */
    private fun setupLocation() {
        if (activity == null) return
        if (ActivityCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.checkSelfPermission(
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
                return
            }
        }
        // The manager is looked up once and reused, so removeUpdates in onStop acts on the same
        // instance that was subscribed.
        if (locationManager == null) locationManager = activity!!
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGPSEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val isNetworkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
        if (isGPSEnabled) {
            val location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) locationListener.onLocationChanged(location) else
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000, 10F, locationListener
                )
        }
        if (isNetworkEnabled) {
            val location = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) locationListener.onLocationChanged(location) else
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000, 10F, locationListener
                )
        }
        // With both providers off, an alert offers to open the system location settings. Both
        // buttons play a sound.
        if (!isGPSEnabled && !isNetworkEnabled) Dialog.alert().message(R.string.enable_location).negative(
            R.string.no, Command {
                App.playSound()
            }).positive(
            R.string.open_setting
        ) {
            App.playSound()
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }.show(activity)
    }

    companion object {

        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST_LOCATION_PERMISSION = 1
        /**
         * The last accepted fix, shared across instances. It outlives the fragment, so a new
         * instance can draw at once in onStart.
         */
        var location: Location? = null
        var locationCounter = 0
        var lastIcon: String? = null
        /**
         * Dealer list shared across instances. requestCategory replaces it and showAutoService
         * reads it.
         */
        val items = ArrayList<CategoryDealerList>()

        /**
         * Clears the shared dealers and the fix counter but keeps the last location, then stores
         * the arguments on the new fragment. mCategoryId must be set this way before the view is
         * created.
         */
        fun newInstance(categoryId: String, icon: String?, subCategory: CategoryDataSubCategory? = null): AutoServiceYaMapFragment {
            items.clear()
            locationCounter = 0
            val fragment = AutoServiceYaMapFragment()
            fragment.mCategoryId = categoryId
            fragment.mIcon = icon
            fragment.subCategory = subCategory
            return fragment
        }
    }
}
