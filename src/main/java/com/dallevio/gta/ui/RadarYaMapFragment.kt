/*
 * Shows a Yandex map with the device position and radar points loaded from the server, plus a
 * button that toggles a traffic layer. onActivityCreated wires that button and calls request(),
 * which fetches radar data in the background and passes it to showResult. showResult stores the
 * data in Api.mapRadar, posts addGeofencing to MainActivity and adds a tappable marker per item.
 * Location fixes reach locationListener, which stores them and calls onMapReady(false) to clear
 * the map, draw the user marker, move the camera and redraw the stored radar points. onStart and
 * onStop start and stop the map view, MapKit and the location updates.
 */
package com.dallevio.gta.ui

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.radar.RadarData
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyLocationListener
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.ui_view.ViewProvider

import uz.mold.dialog.Dialog
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

class RadarYaMapFragment : FilterFragment() {

    /**
     * Runs the network call in request() off the main thread and delivers done or fail callbacks.
     */
    private val jobMate = JobMate()
    private var mapview: MapView? = null
    /**
     * Built on first use in request(); the activity!! means that first use must happen while the
     * fragment is attached.
     */
    internal val pd by lazy {
        ProgressDialog(activity!!)
    }

    private var locationManager: LocationManager? = null
    /**
     * Latest accepted fix; it stays null until the first update arrives.
     */
    private var location: Location? = null
    /**
     * Drives the camera in onMapReady. A value of 1 means the first drawn fix, which centres the
     * map at zoom 15. Values above 1 recentre and keep the current zoom. At 0 the camera is not
     * moved.
     */
    private var locationCounter = 0
    private val locationListener = object : MyLocationListener() {
        // Zero means nothing has been accepted yet, so the first update always passes the
        // two-second check.
        private var lastTakeLocation: Long = 0

        // Re-runs setupLocation so that updates are also requested from the provider that just
        // turned on.
        override fun onProviderEnabled(provider: String?) {
            setupLocation()
        }

        override fun onLocationChanged(findLocation: Location?) {
            // Ignore updates arriving within 2 seconds of the last accepted one
            if (lastTakeLocation != 0L && System.currentTimeMillis() - lastTakeLocation < 2000) {
                return
            }
            lastTakeLocation = System.currentTimeMillis()

            // When no fix was stored before, counting restarts, so the next draw counts as the
            // first and recentres at zoom 15.
            if(location == null) locationCounter = 0
            location = findLocation

            // onMapReady(false) redraws without calling setupLocation, so the listener does not
            // register itself again on every fix.
            if (isAdded) {
                locationCounter ++
                onMapReady(false)
            }

            try {
                val activity = activity
                // Copying to locals lets the posted lambda use a non-null fix even if location
                // changes before it runs.
                val currentLocation = location
                if (activity is MainActivity && currentLocation != null) {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post { activity.calculateLocationDistance(currentLocation) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapKit needs its key before initialize, and both must run before onCreateView inflates
        // the MapView.
        MapKitFactory.setApiKey(App.instance.getString(R.string.yandex_map_key))
        MapKitFactory.initialize(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.radar_ya_map, container, false)
        // The layout must contain map_view, because onActivityCreated reads mapview with !!.
        mapview = view.findViewById<MapView>(R.id.map_view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val mapKit = MapKitFactory.getInstance()
        // One traffic layer is created per view. Each click flips its visibility and then picks
        // the icon from the new state.
        val trafficLayer = mapKit.createTrafficLayer(mapview!!.mapWindow)
        view?.findViewById<View>(R.id.cv_traffic)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                trafficLayer.setTrafficVisible(!trafficLayer.isTrafficVisible )
                view?.findViewById<ImageView>(R.id.iv_traffic)?.setImageResource(if(trafficLayer.isTrafficVisible) R.drawable.ic_traffic_enable else  R.drawable.ic_traffic_disable)
            }

        })

        request()
    }

    /**
     * Shows a non-cancelable progress dialog, then runs mapRadar on jobMate. On a non-success
     * response the error body is parsed as Register and its message is thrown, so that text
     * reaches fail.
     */
    internal fun request() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()

        jobMate.execute(ShortJob<RadarData> {
            val response = App.api.mapRadar().execute()
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()
                throw RuntimeException(Gson().fromJson(errorBody, Register::class.java).message)
            }
            response.body()
        }).done { data ->
            pd.dismiss()
            showResult(data!!)
        }.fail { e ->
            e.printStackTrace()
            pd.dismiss()
            // The dialog is dismissed first, then a detached fragment stops here, because the
            // Toast needs its activity.
            if (!isAdded) return@fail
            // noInternet gets a retry lambda that calls request() again. The server message is
            // toasted only when it returns false.
            if (!noInternet(e) { request() }) {
                Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Always posts to the UI thread. With the default true, as from onStart, it also registers
     * location updates. Example: the first fix gives counter 1 and zoom 15. If the user then zooms
     * to 12, the next fix gives counter 2 and recentres at 12.
     */
    fun onMapReady(callLocation :Boolean = true) {
        activity?.runOnUiThread {
            if (!isAdded) {
                return@runOnUiThread
            }


            if (callLocation)
                setupLocation()
            val location = this.location
            if(location != null) {
                activity!!.run {
                    val view = View.inflate(activity!!, R.layout.z_ya_map_item, null)
                    view.findViewById<ImageView>(R.id.iv_image).setImageResource(R.drawable.ic_radar2)
                    // Clearing also removes the radar markers, which is why the cached data is
                    // drawn again at the end.
                    mapview?.map?.mapObjects?.clear()

                    mapview?.map?.mapObjects?.addPlacemark(Point(location.latitude, location.longitude), ViewProvider(view))

                    if (locationCounter == 1) mapview!!.map.move(
                            CameraPosition(Point(location.latitude, location.longitude), 15f, 0f, 0f),
                            Animation(Animation.Type.SMOOTH, 1f),
                            null
                    )
                    else if (locationCounter > 1) mapview!!.map.move(
                            CameraPosition(Point(location.latitude, location.longitude), mapview?.map?.cameraPosition?.zoom ?: 15f, mapview?.map?.cameraPosition?.azimuth ?: 0f, mapview?.map?.cameraPosition?.tilt ?: 0f),
                            Animation(Animation.Type.SMOOTH, 1f),
                            null
                    )

                    // Each redraw reruns showResult, so addGeofencing is also posted again for
                    // every accepted fix.
                    Api.mapRadar?.let { showResult(it) }
                }
            }
        }
    }

    private fun showResult(data: RadarData) {
        Api.mapRadar = data
        val activity = activity
        if (activity is MainActivity) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { activity.addGeofencing() }
        }
        // Detached, the fragment has no map to draw on.
        if (activity == null) return

        data.data?.let {
            for (item in it.map { item ->
                RadarItem(
                        image = when (item.type) {
                            "0" -> R.drawable.ic_50_new_small
                            else -> R.drawable.ic_radar_small
                        }, markerImage = when (item.type) {
                    "0" -> R.drawable.ic_50_new
                    else -> R.drawable.ic_radar
                }, message = when (item.type) {
                    "0" -> getString(R.string.message_speed2)
                    else -> getString(R.string.message_speed2)
                }, lat = item.lat.toDouble(), lng = item.lng.toDouble()
                )
            }) {
                val view = View.inflate(activity!!, R.layout.z_ya_map_item, null)
                view.findViewById<ImageView>(R.id.iv_image).setImageResource(item.markerImage)
                // When mapview is null no markers are added. A tap plays a sound, fills the detail
                // panel and returns true to consume the tap.
                mapview?.map?.mapObjects?.addPlacemark(Point(item.lat, item.lng), ViewProvider(view))?.addTapListener(object : MapObjectTapListener {
                    override fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean {
                        App.playSound()
                        showRadarItem(item)
                        return true
                    }
                })
            }
        }
    }

    /**
     * Reveals the ll_radar_item panel and fills it from the tapped item, looking views up in the
     * fragment's own layout.
     */
    internal fun showRadarItem(radarItem: RadarItem) {
        view?.findViewById<View>(R.id.ll_radar_item)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.iv_image)?.setImageResource(radarItem.image)
        view?.findViewById<TextView>(R.id.tv_message)?.text = radarItem.message
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (isAdded) {
            when (requestCode) {
                REQUEST_LOCATION_PERMISSION -> {
                    // The result arrays are ignored and permissions are checked again; either fine
                    // or coarse access is enough to continue.
                    if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        setupLocation()
                    }
                }
            }
        }
    }

    /**
     * Reverses onStart: first location updates, then the map view, then MapKit.
     */
    override fun onStop() {
        super.onStop()
        // onStart sets the updates up again.
        locationManager?.removeUpdates(locationListener)
        mapview?.onStop()
        MapKitFactory.getInstance().onStop()
    }

    override fun onStart() {
        super.onStart()
        mapview?.onStart()
        MapKitFactory.getInstance().onStart()
        // Uses the default callLocation, so each start registers updates again and redraws any fix
        // already stored.
        onMapReady()

    }

    /**
     * Without any location permission it requests both and returns; onRequestPermissionsResult
     * calls it again once access is granted.
     */
    private fun setupLocation() {
        if (activity == null) return

        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)
            return
        }

        // Fetched once and then reused across calls.
        if (locationManager == null) {
            locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        locationManager?.let {
            val isGPSEnabled = it.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNETWORKEnabled = it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // Zero time and distance ask for every update; the listener's two-second check drops
            // the extra ones.
            if (isGPSEnabled)
                it.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)

            if (isNETWORKEnabled)
                it.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

            // With no provider enabled, a dialog offers the settings screen. Coming back runs
            // onStart, which calls setupLocation again.
            if (!isGPSEnabled && !isNETWORKEnabled) {
                Dialog.alert().message(R.string.enable_location)
                        .negative(R.string.no, { App.playSound() })
                        .positive(R.string.open_setting, { App.playSound()
                            startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }).show(activity)
            }
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this fragment's permission request.
         */
        private const val REQUEST_LOCATION_PERMISSION = 1

        fun newInstance() = RadarYaMapFragment()
    }

}
