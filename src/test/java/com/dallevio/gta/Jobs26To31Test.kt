/*
 * Robolectric tests that drive MainActivity against a local BackendServer, started once for the
 * class, covering the radar map, geofence alerts through GeofencingReceiver, the settings screen,
 * the click sound, the no-internet retry dialog and keyboard hiding. Each test reaches the
 * dashboard through Robo.toMain, waits on asynchronous work with Robo.idleUntil and asserts on
 * Robolectric shadows of location, notifications, broadcasts, toasts, dialogs and popups. Alert
 * throttling keeps its state in static fields (MainActivity.mGeofencingCache,
 * GeofencingReceiver.mCacheIdTime and the private mLastCallTime), so fresh() clears all three
 * before every test; otherwise an alert from one test could silence the next.
 */
package com.dallevio.gta

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.schedule.GeofencingReceiver
import com.dallevio.gta.ui.SettingFragment
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream

/** J26 radar map, J27 radar alerts, J29 settings, J31 click sound, keyboard and no-internet retry. */
@RunWith(RobolectricTestRunner::class)
class Jobs26To31Test {
    /**
     * One server serves every test in the class; the retry test replaces it with a new
     * BackendServer on the same port, so stopServer stops whichever instance is current at the
     * end.
     */
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * A getter rather than a stored value, so each use reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Resets shared state before each test. mLastCallTime is private, so reflection sets it to 0;
     * otherwise an alert sent in an earlier test could still count as recent. The location
     * permissions are granted here so the map can register for GPS updates.
     */
    @Before fun fresh() {
        Robo.fresh()
        MainActivity.mGeofencingCache.clear()
        GeofencingReceiver.mCacheIdTime.clear()
        GeofencingReceiver::class.java.getDeclaredField("mLastCallTime").apply { isAccessible = true }.set(null, 0L)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Wraps a plain string as a form-data part, the shape the login call takes for its fields.
     */
    private fun part(s: String) = RequestBody.create(MediaType.parse("multipart/form-data"), s)

    /**
     * Runs the login synchronously on the test thread and returns the whole Response, so tests can
     * check code() (401 after a password change) as well as the body.
     */
    private fun login(phone: String, password: String) = App.api.login(username = part(phone), password = part(password), fbToken = null).execute()

    /** From the launcher to the dashboard, as the start does. */
    private fun main(): MainActivity = Robo.toMain()

    /**
     * Builds a GPS fix with 10 m accuracy and current wall-clock and elapsed-realtime stamps, then
     * delivers it through the LocationManager shadow. Only listeners the activity has registered
     * receive it, so the map must already be following location.
     */
    private fun fix(main: Activity, lat: Double, lng: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Gives an empty list while the map view is absent, so idleUntil can poll this safely before
     * the radar screen is shown.
     */
    private fun placemarks(main: Activity): List<PlacemarkMapObject> = main.findViewById<MapView>(R.id.map_view)?.map?.mapObjects?.placemarks ?: emptyList()

    /**
     * Answers the drawable resource the ImageView was built from, so icons can be compared with
     * R.drawable ids.
     */
    private fun icon(v: View, id: Int = R.id.iv_image) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Opens the radar map and waits for three placemarks, the number of seeded radars, before any
     * fix is sent; the user's own marker is added later as a fourth.
     */
    private fun openRadar(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.ll_radar_map).performClick()
        assertTrue(Robo.idleUntil { placemarks(main).size == 3 })
        return main
    }

    /**
     * Broadcasts aimed at GeofencingReceiver; each one is an alert the activity fired for a radar
     * id.
     */
    private fun alerts() = shadowOf(app).broadcastIntents.filter { it.component?.className == GeofencingReceiver::class.java.name }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * After the fix the user's marker comes first among the placemarks, so index 0 is the position
     * and drop(1) leaves the radars in server order 1, 2, 5. The camera centres on the fix at zoom
     * 15, and no alert is broadcast for this point. The first radar shows the 50 sign and the
     * other two the plain radar icon. Tapping a radar fills and shows the strip with that radar's
     * small icon and message.
     */
    @Test
    fun j26RadarMapShowsPositionRadarsByTypeTrafficAndAPointsStrip() {
        val main = openRadar(main())
        assertEquals(listOf("1", "2", "5"), Api.mapRadar!!.data!!.map { it.id })
        fix(main, 41.3110, 69.2405)
        assertTrue(Robo.idleUntil { placemarks(main).size == 4 })
        val map = main.findViewById<MapView>(R.id.map_view).map
        val me = placemarks(main)[0]
        assertEquals(41.3110, me.geometry.latitude, 1e-9)
        assertEquals(R.drawable.ic_radar2, icon(me.view.view))
        assertEquals(69.2405, map.cameraPosition.target.longitude, 1e-9)
        assertEquals(15f, map.cameraPosition.zoom)
        val radars = placemarks(main).drop(1)
        assertEquals(listOf(R.drawable.ic_50_new, R.drawable.ic_radar, R.drawable.ic_radar), radars.map { icon(it.view.view) })
        assertTrue(alerts().isEmpty())

        // The traffic button toggles the layer on each click and switches its icon to the enabled
        // drawable.
        main.findViewById<View>(R.id.cv_traffic).performClick()
        assertTrue(main.findViewById<MapView>(R.id.map_view).isTrafficVisible)
        assertEquals(R.drawable.ic_traffic_enable, icon(main.window.decorView, R.id.iv_traffic))
        main.findViewById<View>(R.id.cv_traffic).performClick()
        assertFalse(main.findViewById<MapView>(R.id.map_view).isTrafficVisible)

        val strip = main.findViewById<View>(R.id.ll_radar_item)
        assertEquals(View.GONE, strip.visibility)
        assertTrue(radars[0].tap())
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(R.drawable.ic_50_new_small, icon(strip))
        assertEquals("Соблюдайте скоростной режим", strip.findViewById<TextView>(R.id.tv_message).text.toString())

        // stopped, the map takes no fixes; started again, it does
        val lm = shadowOf(main.getSystemService(LocationManager::class.java))
        // After pause and stop no GPS listener remains registered; after restart and resume one is
        // registered again, which can take a looper turn, hence the wait.
        Robo.followed.pause().stop()
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        Robo.followed.restart().resume()
        assertTrue(Robo.idleUntil { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() })

        // the radars that come after the user went on to another screen are kept for the alerts
        Api.mapRadar = null
        // The radar screen is opened and then left for the news screen inside the block. After the
        // block, Api.mapRadar is filled anyway, so a late answer is kept for the alerts instead of
        // being dropped with the screen.
        Robo.holding(server) {
            main.findViewById<View>(R.id.ll_radar_map).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            main.findViewById<View>(R.id.ll_news).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertTrue(Robo.idleUntil { Api.mapRadar != null })
    }

    /**
     * The fix lies within the alert radius of radar 1, so the chain runs all the way through: one
     * broadcast carrying id "1", spoken text and a notification on the gta_push channel whose tap
     * opens IntroActivity. The spoken phrase is the generic radar warning, while the notification
     * names the 50 km/h limit that the radar's type selects.
     */
    @Test
    fun j27AFixNearARadarSpeaksAndPostsTheAlert() {
        val main = openRadar(main())
        fix(main, 41.3120, 69.2797) // about 55 m from radar 1 (type "0")
        assertTrue(Robo.idleUntil { notifications().isNotEmpty() })
        assertEquals("1", alerts().single().getStringExtra(GeofencingReceiver.KEY_GEOFENCING))
        assertEquals("Осторожно, впереди радар", shadowOf(App.instance.textToSpeech).lastSpokenText)
        val n = notifications().single()
        assertEquals("gta_push", n.channelId)
        assertEquals("Осторожно, впереди ограничение скорости 50 км/ч", n.extras.getCharSequence("android.text").toString())
        assertEquals(IntroActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    /**
     * Loads the radars synchronously without opening the map, so calculateLocationDistance is
     * checked on its own with fixes at a fixed longitude and varying latitude.
     */
    @Test
    fun alertsFireWithin300mOnlyOncePer30sAndNotForInaccurateFixes() {
        Api.mapRadar = App.api.mapRadar().execute().body()
        val main = main()
        fun at(lat: Double, accuracy: Float = 10f) = main.calculateLocationDistance(Location("gps").apply {
            latitude = lat; longitude = 69.2401; this.accuracy = accuracy
        })
        at(41.2995 + 0.0036) // radar 2 is about 400 m south
        // Within range but with 400 m accuracy; together with the 400 m fix above, this must
        // produce no alert.
        at(41.2995 + 0.0025, accuracy = 400f)
        assertTrue(alerts().isEmpty())
        at(41.2995 + 0.0025) // about 280 m
        assertEquals(listOf("2"), alerts().map { it.getStringExtra("key_geofencing") })
        // The same point again inside 30 s is suppressed by mGeofencingCache, so the count stays
        // at 1.
        at(41.2995 + 0.0025)
        assertEquals(1, alerts().size)
        // Backdating the point's entry by 31 s puts it outside the 30 s window, so the next fix
        // alerts again and the count becomes 2.
        MainActivity.mGeofencingCache["2"] = System.currentTimeMillis() - 31_000
        at(41.2995 + 0.0025)
        assertEquals(2, alerts().size)
    }

    /**
     * Calls onReceive directly with no broadcast. Only the first receive speaks; the next three
     * are dropped by the 10 s rule for any alert, the 20 s rule for the same point and an unknown
     * id. resetGlobal zeroes the shared timestamp between them, so each step tests only its own
     * rule. The final receive for id 1 picks the speed-limit text from that radar's type.
     */
    @Test
    fun receiverThrottlesAlertsAndPicksTheMessageByType() {
        Api.mapRadar = App.api.mapRadar().execute().body()
        // The receiver speaks through App.instance.textToSpeech, so the wait lets it be created
        // before the shadow is taken.
        Robo.idleUntil { App.instance.textToSpeech != null }
        val spoken = shadowOf(App.instance.textToSpeech)
        fun receive(id: String) = GeofencingReceiver().onReceive(app, Intent(app, GeofencingReceiver::class.java).putExtra("key_geofencing", id))
        fun resetGlobal() = GeofencingReceiver::class.java.getDeclaredField("mLastCallTime").apply { isAccessible = true }.set(null, 0L)
        fun text() = notifications().last().extras.getCharSequence("android.text").toString()
        receive("2")
        assertEquals("Осторожно, впереди радар", text())
        receive("1") // within 10 s of any alert
        resetGlobal()
        receive("2") // within 20 s of the same point
        resetGlobal()
        receive("99") // no such point
        assertEquals(1, spoken.spokenTextList.size)
        assertEquals("Осторожно, впереди радар", text())
        resetGlobal()
        receive("1")
        assertEquals(2, spoken.spokenTextList.size)
        assertEquals("Осторожно, впереди ограничение скорости 50 км/ч", text())
    }

    /**
     * An empty city field means the user's info has not loaded yet; the wait ensures the form
     * holds server data before tests read or edit it.
     */
    private fun openSettings(main: MainActivity): SettingFragment {
        main.findViewById<View>(R.id.ll_profile_setting).performClick()
        assertTrue(Robo.idleUntil { main.findViewById<TextView>(R.id.tv_city)?.text?.isNotEmpty() == true })
        return main.contentFragment as SettingFragment
    }

    /**
     * Sends a down and an up at (x, y) in the view's own coordinates; event times are 0, which is
     * enough for a tap.
     */
    private fun touch(v: View, x: Float = 1f, y: Float = 1f) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * Signs in, then edits every field and saves. The date picker's month is zero-based, so (1991,
     * 4, 9) shows as 09.05.1991 and is stored as 09/05/1991. Typed digits 998935556677 are shown
     * as +998 (93) 555-66-77 and stored as +998935556677. Бухара is stored as city_id 3, and
     * unticking push gives "0" and Api.enablePush false. The new password yields a new token, and
     * the old password is then refused with 401.
     */
    @Test
    fun j29SettingsLoadEditAndSaveTheProfileAndTheNewPasswordLogsIn() {
        Api.register = login("+998911112233", "secret2").body()
        val oldToken = Api.register!!.token
        val main = main()
        openSettings(main)
        fun field(id: Int) = main.findViewById<EditText>(id)
        assertEquals("Дилшод Рахимов", field(R.id.tv_user_name).text.toString())
        assertEquals("Самарканд", field(R.id.tv_city).text.toString())
        assertEquals("+998 (91) 111-22-33", field(R.id.tv_phone_number).text.toString())
        // On opening, the form is already in edit mode: the edit icon is hidden, the save button
        // is shown and the fields are enabled.
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_edit_user).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_change_save).visibility)
        assertTrue(field(R.id.tv_password).isEnabled && field(R.id.tv_city).isEnabled)

        field(R.id.tv_user_name).setText("Дилшод Р.")
        touch(field(R.id.tv_city))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Бухара", popup.menu.getItem(2).title.toString())
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        assertEquals("Бухара", field(R.id.tv_city).text.toString())
        field(R.id.tv_birthday).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1991, 4, 9)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("09.05.1991", field(R.id.tv_birthday).text.toString())
        field(R.id.tv_phone_number).setText("998935556677")
        assertEquals("+998 (93) 555-66-77", field(R.id.tv_phone_number).text.toString())
        field(R.id.tv_password).setText("newpass1")
        field(R.id.tv_password_confirm).setText("newpass1")
        main.findViewById<CompoundButton>(R.id.enable_push).isChecked = false

        // The avatar click starts a chooser whose wrapped intent is ACTION_GET_CONTENT; the result
        // is fed back through receiveResult as the gallery would return it.
        main.findViewById<View>(R.id.iv_user_image).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, (pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        val file = File.createTempFile("avatar", ".png")
        FileOutputStream(file).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the gallery's stream tells no bytes available before it is read
        val picked = Uri.parse("content://media/external/images/media/7")
        // Serves the PNG under the picked URI while available() reports 0; the avatar path
        // starting with /uploads/ shows the image still reached the server.
        shadowOf(main.contentResolver).registerInputStream(picked, object : FilterInputStream(file.inputStream()) { override fun available() = 0 })
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        main.findViewById<View>(R.id.ll_change_save).performClick()
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() == "Данные успешно сохранены" })
        val user = App.api.userInfo().execute().body()!!
        assertEquals(listOf("Дилшод Р.", "3", "09/05/1991", "+998935556677", "0"), listOf(user.name, user.city_id, user.birthday, user.phone, user.push))
        assertTrue(user.avatar.startsWith("/uploads/"))
        assertFalse(Api.enablePush)
        assertNotEquals(oldToken, Api.register!!.token)
        assertEquals(401, login("+998935556677", "secret2").code())
        assertTrue(login("+998935556677", "newpass1").isSuccessful)
    }

    /**
     * save() resets toasts so the latest toast belongs to that attempt. Mismatched and short
     * passwords are refused on the device. With another account's number and empty password
     * fields, the server's refusal is shown, and the account still logs in with its old number and
     * password afterwards.
     */
    @Test
    fun settingsRefuseBadPasswordsAndShowTheServersRefusals() {
        Api.register = login("+998901234567", "secret1").body()
        val main = main()
        openSettings(main)
        fun save(password: String, confirm: String): String? {
            ShadowToast.reset()
            main.findViewById<EditText>(R.id.tv_password).setText(password)
            main.findViewById<EditText>(R.id.tv_password_confirm).setText(confirm)
            main.findViewById<View>(R.id.ll_change_save).performClick()
            Robo.idleUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Пароли не совпадают", save("secret22", "secret2"))
        assertEquals("Пароль должен быть не короче 6 символов", save("12345", "12345"))
        main.findViewById<EditText>(R.id.tv_phone_number).setText("998911112233") // another account's number
        assertEquals("Этот номер уже зарегистрирован", save("", ""))
        assertTrue(login("+998901234567", "secret1").isSuccessful)

        Api.register = null // the token is gone: the load fails with the server's message
        ShadowToast.reset()
        (main.contentFragment as SettingFragment).loadUserInfo()
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() == "Требуется авторизация" })
    }

    @Test
    fun j31ClickSoundAndTheNoInternetRetryRunsTheRequestAgain() {
        val main = main()
        assertTrue(Robo.idleUntil { Robo.texts(main.window.decorView).contains("Легковые автомобили") })
        val port = server.url().split(":")[2].trimEnd('/').toInt()
        server.stop()
        main.findViewById<View>(R.id.ll_radar_map).performClick()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Robo.texts(dialog.window!!.decorView).contains("Нет соединения"))
        server = BackendServer(port)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Robo.idleUntil { placemarks(main).size == 3 })

        // The sound is looked up under "fd:" plus the byte length of sound_btn.mp3; clearPlayed
        // first, so only the placemark tap can make it count as played.
        val sound = "fd:" + File("src/main/assets/sound_btn.mp3").length()
        val pool = shadowOf(App.mSoundPool)
        pool.clearPlayed()
        placemarks(main)[1].tap()
        assertTrue(pool.wasPathPlayed(sound))
    }

    /**
     * The name field is focused and the keyboard shown. A tap inside the field keeps the keyboard;
     * a tap on another view hides it.
     */
    @Test
    fun j31KeyboardHidesOnATouchOutsideTheFocusedField() {
        Api.register = login("+998901234567", "secret1").body()
        val main = main()
        openSettings(main)
        val name = main.findViewById<EditText>(R.id.tv_user_name)
        val imm = main.getSystemService(InputMethodManager::class.java)
        assertTrue(name.requestFocus())
        shadowOf(main).setCurrentFocus(name) // Robolectric's getCurrentFocus() answers only what it is told
        imm.showSoftInput(name, 0)
        // Touches the window's decor view 5 px inside the target's screen position, so the event
        // goes through the activity's dispatch as a real tap would.
        fun tap(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }.let { touch(main.window.decorView, it[0] + 5f, it[1] + 5f) }
        tap(name)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        tap(main.findViewById(R.id.tv_id_user))
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }
}
