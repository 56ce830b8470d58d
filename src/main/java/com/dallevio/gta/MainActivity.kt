/*
 * Hosts the main screen, with a drawer, a content container and an index container; static helpers
 * let any Activity swap fragments into the content container, but they do nothing unless that
 * activity is a MainActivity. On creation, a load listener is registered with App. When the user
 * is signed in, it fetches notifications in the background and keeps them in the shared
 * notification field only if there is something unread. A Google API client is connected for
 * location, and once it connects, a geofence is registered around each radar point.
 * calculateLocationDistance checks the same radar points by hand and sends to the same receiver,
 * throttled per radar id by a process-wide cache. Back presses return to the dashboard before
 * leaving the app.
 */
package com.dallevio.gta

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.notifi.Notify
import com.dallevio.gta.common.LocaleHelper
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.schedule.GeofencingReceiver
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.IndexFragment
import com.dallevio.gta.ui.MessageInfoFragment
import com.dallevio.gta.ui.SubCategoryFragment
import com.dallevio.gta.ui.WikiCategoryFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import uz.mold.job.JobApi
import uz.mold.job.Promise
import uz.mold.job.ShortJob

/**
 * Plays the app sound before the given handler runs. View's own setOnClickListener wins over this
 * extension for a lambda, so a plain `view.setOnClickListener { }` does not come here.
 */
fun View.setOnClickListener(onClickListener : (View) -> Unit) {
    setOnClickListener {
        // The sound plays before the handler, so it is heard even if the handler throws.
        App.playSound()
        onClickListener(it)
    }
}

class MainActivity : MoldActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned in onCreate after setContentView; until then openDrawer and closeDrawers are
     * silently skipped.
     */
    var drawerLayout: DrawerLayout? = null

    /**
     * Rebuilt in onCreate and disconnected in onDestroy, and also by addGeofencing when there is
     * no radar data.
     */
    private var mGoogleApiClient: GoogleApiClient? = null

    /**
     * Runs once directly from onCreate and again whenever App calls its load listeners; the type
     * argument is not used. The first notifyChangeListener call fires before the request and the
     * second after notification has been updated.
     */
    private val mLoadListener: (String) -> Unit = { type ->
        if (com.dallevio.gta.datasource.Api.isAuth) {
            App.notifyChangeListener()
            JobApi.execute(object : ShortJob<Notify> {
                override fun execute(): Notify? {
                    // The request runs synchronously inside the background job; an empty id is
                    // sent when no user info is loaded.
                    val response = App.api.userNotification(
                        id = com.dallevio.gta.datasource.Api.userInfo?.id ?: "")
                        .execute()
                    if (response.isSuccessful) {
                        return response.body()
                    }
                    // On an HTTP error, the error body is read as a Register and its message
                    // becomes the exception, which reaches onAlways with isSuccess false.
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                }
            }).always(object : Promise.OnAlways<Notify> {
                override fun onAlways(isSuccess: Boolean, result: Notify?, error: Throwable?) {
                    // Example: if every message has new_messages "0" and every forum entry has an
                    // empty new_answers, notification becomes null; one message with "2" keeps the
                    // whole result. A failed request also clears it.
                    notification = if (isSuccess) {
                        val data = result?.data
                        if ((data?.messages?.any {
                                        !TextUtils.isEmpty(it.new_messages) && "0" != it.new_messages
                                    } == true) ||
                                (data?.forum?.any {
                                    !TextUtils.isEmpty(it.new_answers) && "0" != it.new_answers
                                } == true)) {
                            result
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    App.notifyChangeListener()
                }
            })
        }
    }

    companion object {

        /**
         * Maps a radar id to the time in milliseconds of its last alert; it lives in the
         * companion, so it is shared across activity instances for the life of the process.
         */
        val mGeofencingCache = HashMap<String, Long>()

        fun openDrawer(activity: Activity) {
            if (activity is MainActivity) {
                activity.drawerLayout?.openDrawer(GravityCompat.START)
            }
        }

        fun hideSoftKeyboard(activity: Activity) {
            val view = activity.currentFocus
            if (view != null) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        val MESSAGE = "message"

        /**
         * Other code can read this, but only this class assigns it, from the load listener.
         */
        var notification: Notify? = null
            private set

        /**
         * Always pushes onto the back stack, so Back returns to the previous screen.
         */
        fun addContent(activity: Activity, fragment: MoldFragment) {
            replaceContent(activity, fragment, true)
        }

        fun replaceContent(activity: Activity, fragment: MoldFragment, addToBackStack: Boolean = false) {
            if (activity is MainActivity) {
                activity.replaceContent(fragment, addToBackStack)
            }
        }

        /**
         * Defaults to true here, while the private instance method defaults to false; callers of
         * this helper keep history unless they pass false.
         */
        fun appendContent(activity: Activity, fragment: MoldFragment, addToBackStack: Boolean = true) {
            if (activity is MainActivity) {
                activity.appendContent(fragment, addToBackStack)
            }
        }

        fun getContentFragment(activity: Activity): Fragment? {
            return if (activity is MainActivity) {
                activity.contentFragment
            } else {
                null
            }
        }
    }

    /**
     * The context is wrapped before super, so resources for this activity resolve with
     * LocaleHelper's locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies LocaleHelper's locale after the system applies the new configuration.
        LocaleHelper.setLocale(this)
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val window = window

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // A translucent status bar would ignore statusBarColor, so the flag is cleared and system
        // bar backgrounds are enabled first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // finally change the color
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)

        App.addLoadListener(mLoadListener)

        // Called directly so notifications load at start without waiting for App to fire its
        // listeners.
        mLoadListener(MESSAGE)

        drawerLayout = findViewById(R.id.drawer_layout)

        // Only on first creation; after recreation, the fragment manager restores the fragments,
        // and the launch extras have already been handled.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_content, DashboardFragment.newInstance())
                    .replace(R.id.fl_index, IndexFragment.newInstance())
                    .commit()
            // A launch with type "message" forwards the "im" extra and a launch with type "news"
            // forwards "news_id"; a missing value becomes an empty string.
            val bundle = intent.extras
            val type = bundle?.getString("type", "")
            if (MESSAGE == type) {
                App.notifyMessageListener(bundle?.getString("im", "") ?: "")
            } else if ("news" == type) {
                App.notifyNewsListener(bundle?.getString("news_id", "") ?: "")
            }
        }
        // Asks only when neither location permission is held. The result is not handled in this
        // class, so addGeofencing checks fine location again before registering.
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        }

        drawerLayout?.setDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            // Reloads user info on every open, so the index panel reflects changes made elsewhere.
            override fun onDrawerOpened(drawerView: View) {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_index)
                if (fragment is IndexFragment) {
                    fragment.reloadUserInfo()
                }
            }

            override fun onDrawerClosed(drawerView: View) {}
        })
        // Drops any previous client before a new one is built.
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.disconnect()
            mGoogleApiClient = null
        }
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        // When the connection succeeds, onConnected calls addGeofencing, and that call registers
        // the geofences.
        connectPlayService()
    }

    private fun replaceContent(fragment: MoldFragment, addToBackStack: Boolean = false) {
        hideSoftKeyboard(this)
        val fm = supportFragmentManager
        // Without a back stack entry, the whole stack is popped first, so the new fragment becomes
        // the root; with two stacked screens, both are popped before the replace.
        if (!addToBackStack && fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        fm.beginTransaction().apply {
            replace(R.id.fl_content, fragment)
            if (addToBackStack) {
                addToBackStack(null)
            }
            commit()
        }
        drawerLayout?.closeDrawers()
    }

    /**
     * Adds on top of the current fragment instead of replacing it, so the earlier fragment stays
     * in the container underneath.
     */
    private fun appendContent(fragment: MoldFragment, addToBackStack: Boolean = false) {
        hideSoftKeyboard(this)
        val fm = supportFragmentManager
        if (!addToBackStack && fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        fm.beginTransaction().apply {
            add(R.id.fl_content, fragment)
            if (addToBackStack) {
                addToBackStack(null)
            }
            commit()
        }
        drawerLayout?.closeDrawers()
    }

    /**
     * Looked up on each read; this gives the fragment currently shown in the content container.
     */
    val contentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fl_content)

    /**
     * With an empty back stack: a sub or wiki category may consume Back; any other screen except
     * the dashboard goes to the dashboard; the dashboard may consume it; otherwise super finishes
     * the activity. With a back stack, the three listed fragments may consume it; otherwise super
     * pops one entry.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount == 0) {
            val fragment = fm.findFragmentById(R.id.fl_content)
            if ((fragment is SubCategoryFragment || fragment is WikiCategoryFragment) && (fragment as MoldFragment).onBackPressed()) {
                return
            }
            if (fragment !is DashboardFragment) {
                replaceContent(DashboardFragment.newInstance())
                return
            } else if (fragment.onBackPressed()) {
                return
            }
        } else {
            val fragment = fm.findFragmentById(R.id.fl_content)
            if ((fragment is SubCategoryFragment
                            || fragment is MessageInfoFragment
                            || fragment is WikiCategoryFragment) && (fragment as MoldFragment).onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        App.removeLoadListener(mLoadListener)
        mGoogleApiClient?.disconnect()
    }

    /**
     * Returns true when it starts a connection, and false when the client is already connected or
     * connecting. A null client skips connect but still returns true.
     */
    private fun connectPlayService(): Boolean {
        if (mGoogleApiClient == null || !mGoogleApiClient!!.isConnected) {
            if (mGoogleApiClient == null || !mGoogleApiClient!!.isConnecting) {
                println("connect GooglePlayService")
                mGoogleApiClient?.connect()
                return true
            }
        }
        println("GooglePlayService is connected")
        return false
    }

    override fun onConnected(connectionHint: Bundle?) {
        addGeofencing(callOnConnect = true)
    }

    @SuppressLint("MissingPermission")
    fun addGeofencing(callOnConnect: Boolean = false) {
        println("call addGeofencing")
        val radar = com.dallevio.gta.datasource.Api.mapRadar
        // With no radar points, location services are not kept connected.
        if (radar == null || radar.data == null || radar.data.isEmpty()) {
            if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
                mGoogleApiClient?.disconnect()
            }
            return
        }
        if (!connectPlayService() && callOnConnect) {
            println("prepare addGeofencing")
            // Each radar point gets a 300 m circle that fires on entry only and expires after an
            // hour; INITIAL_TRIGGER_ENTER fires at once for points the device is already inside.
            val builder = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(radar.data.map { radarData ->
                        Geofence.Builder()
                                .setRequestId(radarData.id)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                .setCircularRegion(radarData.lat.toDouble(), radarData.lng.toDouble(), 300f)
                                .setExpirationDuration((60 * 60 * 1000).toLong())// 1 hour
                                .build()
                    })

            if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Request code 1 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent
            // aimed at GeofencingReceiver.
            val geofencingPendingIntent = PendingIntent.getBroadcast(App.instance, 1, Intent(App.instance, GeofencingReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            LocationServices.getGeofencingClient(this).addGeofences(builder.build(), geofencingPendingIntent)
                    .addOnSuccessListener {
                        println("getGeofencingClient.onSuccess")
                    }
                    .addOnFailureListener { e -> println("getGeofencingClient.onFailure: " + e.message) }
        }
    }

    override fun onConnectionSuspended(i: Int) {
        println("onConnectionSuspended i = $i")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        println("Location client connection failed: " + connectionResult.errorCode)
    }

    fun calculateLocationDistance(currentLocation: Location) {
        // Fixes with an accuracy radius above 300 m are too coarse for a 300 m zone and are
        // ignored.
        if (currentLocation.accuracy > 300) {
            return
        }
        val radarDataMap = com.dallevio.gta.datasource.Api.mapRadar
        val currentLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
        // Starts at 100000 and only ends up in the log line below.
        var minDistance = 100000
        val now = System.currentTimeMillis()
        val nearby = radarDataMap?.data?.filter {
            val distance = Util.distanceBetweenInMeter(currentLatLng, LatLng(it.lat.toDouble(), it.lng.toDouble()))
            minDistance = Math.min(minDistance, distance)
            // A point counts if it is within 300 m and last alerted more than 30 s ago. Example:
            // alerted at 0, checked again at 20000 ms: it is skipped and its time moves to 20000,
            // so updates under 30 s apart keep it suppressed.
            var result = distance <= 300
            if (result) {
                val prevTime = mGeofencingCache[it.id] ?: 0L
                result = now - prevTime > 30_000
                if (!result) {
                    mGeofencingCache[it.id] = now
                }
            }
            result
        } ?: return
        println("distance: $minDistance")
        if (nearby.isNotEmpty()) {
            nearby.forEach {
                mGeofencingCache[it.id] = now
            }

            // Every nearby point gets a fresh timestamp, but only the first nearby id is sent to
            // the receiver.
            sendBroadcast(Intent(this, GeofencingReceiver::class.java).apply {
                putExtra("key_geofencing", nearby[0].id)
            })
        }
    }
}
