/*
 * Tests the dealer and service screens, reached from the launcher, against a local BackendServer
 * shared by the class. Results are judged by shown text and by which fragment fills MainActivity's
 * content. The companion's helpers are public so DealerPagingTest can navigate the same way. They
 * wait for the loaded home list, look up views by text, open the dealers tab or the service
 * sub-category, and grant location and push GPS locations through the shadow LocationManager.
 * DealerPagingTest seeds its own copy of the data with many more dealers and ads, then checks
 * paging and the cached first page of a dealer's ads.
 */
package com.dallevio.gta

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.DealerAvtoFragment
import com.dallevio.gta.ui.DealerInfoFragment
import com.dallevio.gta.ui.DealerPageAdapter
import com.dallevio.gta.ui.MessageInfoFragment
import com.dallevio.gta.ui.MyFeedbackDialog
import com.dallevio.gta.ui.dashboard.dealers.DashboardDealerFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.yandex.mapkit.mapview.MapView
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.Calendar

/**
 * J13–J17 from the launcher: dealers and a dealer's ads, services by sub-category and city, the
 * auto-service map, dealer details, leaving and editing a review.
 */
@RunWith(RobolectricTestRunner::class)
class Jobs13To17Test {
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()

        /**
         * Waits for an ad title from the home list, so callers start on a loaded dashboard; the
         * wait's result is not asserted.
         */
        fun start(): MainActivity {
            val main = Robo.toMain()
            Robo.idleUntil { shows(main, "Chevrolet Malibu 2, 2024") }
            return main
        }

        /**
         * Register is stored before userInfo is fetched, as in Jobs11To12Test, but the current
         * server is kept.
         */
        fun signIn() {
            val part = { s: String -> RequestBody.create(MediaType.parse("multipart/form-data"), s) }
            Api.register = App.api.login(username = part("+998901234567"), password = part("secret1"), fbToken = null).execute().body()
            Api.userInfo = App.api.userInfo().execute().body()
        }

        /**
         * True when any text in the whole window equals text exactly.
         */
        fun shows(a: Activity, text: String) = Robo.texts(a.window.decorView).contains(text)

        /** The view showing [text] under [root]; clicks go to its nearest clickable ancestor. */
        fun find(root: View, text: String): View? = when {
            // Searches children depth-first and in order. Unlike the search in Jobs11To12Test, it
            // does not skip hidden views.
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
            else -> null
        }

        fun click(root: View, text: String) {
            var v: View = find(root, text)!!
            // Climbs to the first clickable view, since the text is usually a label inside a
            // clickable row.
            while (!v.isClickable) v = v.parent as View
            v.performClick()
        }

        /** The row of a list that shows [text]. */
        fun row(list: View, text: String): View {
            var v = find(list, text)!!
            // Stops when the parent is the RecyclerView, so the result is the item view itself.
            while ((v.parent as View) !is RecyclerView) v = v.parent as View
            return v
        }

        fun content(a: MainActivity): Fragment? = MainActivity.getContentFragment(a)

        /**
         * Assumes the content is DashboardFragment and returns the child shown in
         * ll_dashboard_content.
         */
        fun dashboardChild(a: MainActivity): Fragment? =
            (content(a) as DashboardFragment).childFragmentManager.findFragmentById(R.id.ll_dashboard_content)

        fun dealersTab(main: MainActivity) {
            val tabs = main.findViewById<TabLayout>(R.id.tl_types)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == "dealer" }.view.performClick()
            assertTrue(Robo.idleUntil { shows(main, "Toyota Ташкент") })
        }

        /**
         * Goes through the category list to Автосервисы and then to the СТО sub-category, waiting
         * for each level to load.
         */
        fun serviceCategory(main: MainActivity) {
            main.findViewById<View>(R.id.ll_category).performClick()
            assertTrue(Robo.idleUntil { shows(main, "Автосервисы") })
            click(main.findViewById(R.id.rv_category_list), "Автосервисы")
            assertTrue(Robo.idleUntil { shows(main, "Шиномонтаж") })
            // СТО is searched in the whole window rather than in rv_category_list.
            click(main.window.decorView, "СТО")
            assertTrue(Robo.idleUntil { shows(main, "Самарканд Авто Сервис") })
        }

        /** A GPS fix, as the device's location service hands it to the activity's listeners. */
        fun fix(a: Activity, lat: Double, lng: Double) {
            // The location carries the current time as its timestamp.
            shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                time = System.currentTimeMillis()
            })
        }

        fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * AutoServiceYaMapFragment.location is static, so it is cleared here to stop a previous test's
     * location carrying over.
     */
    @Before fun fresh() {
        Robo.fresh()
        AutoServiceYaMapFragment.location = null
    }

    @Test
    fun j13DealersTabAndADealersAds() {
        dealersTab(start())
        // recreated by the system, the dealers list comes again
        val main = Robo.followed.recreate().get() as MainActivity
        assertTrue(Robo.idleUntil { dashboardChild(main) is DashboardDealerFragment && shows(main, "Toyota Ташкент") })
        val list = main.findViewById<View>(R.id.ll_dashboard_content)
        assertTrue(shows(main, "Chevrolet Авто Центр") && shows(main, "ул. Амира Темура, 12"))
        // Chevrolet's stock count opens its ads
        val chevrolet = row(list, "Chevrolet Авто Центр")
        // The stock line counts Chevrolet's ads in stock, and tapping it opens them.
        assertEquals("Авто в наличии: 1", chevrolet.findViewById<TextView>(R.id.tv_stokcs).text.toString())
        chevrolet.findViewById<View>(R.id.tv_stokcs).performClick()
        assertTrue(Robo.idleUntil { content(main) is DealerAvtoFragment && shows(main, "Chevrolet Malibu 2, 2024") })
        // Only this dealer's ads are listed.
        assertFalse(shows(main, "Toyota Camry 70, 2021"))
        // the premium ad's call button shows the dealer's numbers
        main.findViewById<View>(R.id.recycler).findViewById<View>(R.id.ll_call).performClick()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.let { Robo.texts(it.window!!.decorView).any { t -> "+998712000001" in t } } == true })
        ShadowDialog.getLatestDialog().dismiss()
        // the star: a guest is asked to sign in, a signed-in user adds the ad to favourites
        main.findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.not_auth)))
        ShadowDialog.getLatestDialog().dismiss()
        signIn()
        main.findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.idleUntil { DashboardFragment.favoriteIds.contains("1") })
        assertTrue(App.api.favoriteIds().execute().body()!!.data!!.contains("1"))
        // the row opens the ad
        row(main.findViewById(R.id.recycler), "Chevrolet Malibu 2, 2024").performClick()
        assertTrue(Robo.idleUntil { content(main) is com.dallevio.gta.ui.AdsInfoFragment })
        // back to the ads and back again before their page comes: no progress dialog stays
        Robo.holding(server) {
            main.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(content(main) is DealerAvtoFragment)
            main.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(Robo.noProgress())
    }

    @Test
    fun j14ServicesOfASubCategoryByCity() {
        val main = start()
        serviceCategory(main)
        assertTrue(dashboardChild(main) is DashboardDealerFragment)
        val list = main.findViewById<View>(R.id.ll_dashboard_content)
        assertTrue(shows(main, "СТО Мастер") && shows(main, "ул. Фаргона йули, 7"))
        // The stock line is invisible for services, not gone, so it still takes up its space.
        assertEquals(View.INVISIBLE, row(list, "СТО Мастер").findViewById<View>(R.id.tv_stokcs).visibility)
        // the city chip keeps Samarkand's services
        main.findViewById<View>(R.id.tv_city).performClick()
        assertTrue(Robo.idleUntil { ShadowPopupMenu.getLatestPopupMenu() != null })
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val samarkand = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Самарканд" }
        // The popup's listener is called directly with the Самарканд item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(samarkand)
        // Only Samarkand's services remain, and the chip shows the chosen city.
        assertTrue(Robo.idleUntil { shows(main, "Самарканд Авто Сервис") && !shows(main, "СТО Мастер") })
        assertEquals("Самарканд", main.findViewById<TextView>(R.id.tv_city).text.toString())
        // a service row opens the service's details
        row(main.findViewById(R.id.ll_dashboard_content), "Самарканд Авто Сервис").performClick()
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment && shows(main, "Ремонт и шиномонтаж.") })
        // Service details hide the product section.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_service_product).visibility)
    }

    @Test
    fun j15MapShowsTheNearestCitysServices() {
        grantLocation()
        val main = start()
        serviceCategory(main)
        main.findViewById<View>(R.id.iv_service_map).performClick()
        assertTrue(Robo.idleUntil { dashboardChild(main) is AutoServiceYaMapFragment })
        val map = main.findViewById<MapView>(R.id.map_view)
        val points = { map.map.mapObjects.placemarks.map { it.geometry.latitude to it.geometry.longitude } }
        // with no fix yet every service of the sub-category is shown
        assertTrue(Robo.idleUntil { points().toSet() == setOf(41.2850 to 69.3050, 39.6600 to 66.9600) })
        // a fix in Tashkent: the user and Tashkent's services, the camera on the user
        fix(main, 41.30, 69.28)
        // The user's placemark joins Tashkent's service, and the Samarkand service at 39.66, 66.96
        // is dropped.
        assertTrue(Robo.idleUntil { points().toSet() == setOf(41.30 to 69.28, 41.2850 to 69.3050) })
        // The camera is centred on the user's latitude, to within 1e-9.
        assertEquals(41.30, map.map.cameraPosition.target.latitude, 1e-9)
        // traffic on and off
        main.findViewById<View>(R.id.cv_traffic).performClick()
        assertTrue(map.isTrafficVisible)
        main.findViewById<View>(R.id.cv_traffic).performClick()
        assertFalse(map.isTrafficVisible)
        // a tap on the service: its sheet, then its details
        map.map.mapObjects.placemarks.first { it.geometry.latitude == 41.2850 }.tap()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(Robo.texts(sheet).containsAll(listOf("СТО Мастер", "ул. Фаргона йули, 7")))
        click(sheet, "СТО Мастер")
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment && shows(main, "Диагностика.") })
    }

    @Test
    fun j16DealerDetails() {
        signIn()
        grantLocation()
        val main = start()
        dealersTab(main)
        row(main.findViewById(R.id.ll_dashboard_content), "Chevrolet Авто Центр").performClick()
        // the dealer and its reviews come by two requests, in either order
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment && shows(main, "Хороший выбор, но долго оформляли.") && shows(main, "ул. Амира Темура, 12") })
        val info = content(main)!!.view!!
        // The pager holds the dealer's photo, then a static map image whose point is given
        // longitude first.
        val pager = (info.findViewById<ViewPager>(R.id.view_pager).adapter as DealerPageAdapter).items
        assertEquals(listOf("http://dealers.example/dealers/chevrolet.png",
            "https://static-maps.yandex.ru/1.x/?l=map&pt=69.2817,41.3275,pm2rdm&z=18"), pager)
        assertTrue(Robo.texts(info).containsAll(listOf("ул. Амира Темура, 12", "Официальный дилер Chevrolet.", "Отзывы: 1")))
        assertEquals(4f, info.findViewById<RatingBar>(R.id.rating_bar).rating)
        // today's hours (the week starts on Sunday), the week behind the header
        val week = listOf("Воскресенье: выходной", "Понедельник: 09–19", "Вторник: 09–19", "Среда: 09–19",
            "Четверг: 09–19", "Пятница: 09–19", "Суббота: 10–16")
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes week.
        // Sunday gives index 0, Воскресенье: выходной, and Saturday gives 6.
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1],
            info.findViewById<TextView>(R.id.tv_time_title).text.toString())
        assertEquals(week, Robo.texts(info.findViewById(R.id.ll_schedules)))
        val schedules = info.findViewById<View>(R.id.ll_schedules).visibility
        info.findViewById<View>(R.id.ll_schedule_header).performClick()
        // The header toggles the week's visibility.
        assertTrue(schedules != info.findViewById<View>(R.id.ll_schedules).visibility)
        // the route with every location provider off: the settings are offered, the spinner goes
        val lm = shadowOf(main.getSystemService(LocationManager::class.java))
        // With GPS off, the route button offers location settings and leaves no spinner behind.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        info.findViewById<View>(R.id.cv_route).performClick()
        assertTrue(Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.enable_location)))
        assertTrue(Robo.noProgress())
        ShadowDialog.getLatestDialog().dismiss()
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the route from the current fix
        info.findViewById<View>(R.id.cv_route).performClick()
        // The route waits for a location, so one is pushed after the tap.
        fix(main, 41.30, 69.25)
        assertTrue(Robo.idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        val route = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The start point comes from the pushed location, where 41.30 prints as 41.3, and the end
        // from the dealer's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=41.3,69.25&daddr=41.3275,69.2817", route.dataString)
        // call
        info.findViewById<View>(R.id.ll_call).performClick()
        // Both of the dealer's numbers appear in one text, separated by a newline.
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.let { Robo.texts(it.window!!.decorView).contains("+998712000001\n+998712000011") } == true })
        ShadowDialog.getLatestDialog().dismiss()
        // leave a review opens the form
        info.findViewById<View>(R.id.ll_leave_feedback).performClick()
        // The review form opens as a dialog fragment tagged feedback.
        assertTrue(Robo.idleUntil { main.supportFragmentManager.findFragmentByTag("feedback") is MyFeedbackDialog })
        (main.supportFragmentManager.findFragmentByTag("feedback") as MyFeedbackDialog).dismiss()
        // see all: the dealer's ads; back; send a message: the chat with the dealer
        info.findViewById<View>(R.id.tv_see_all).performClick()
        assertTrue(Robo.idleUntil { content(main) is DealerAvtoFragment && shows(main, "Chevrolet Malibu 2, 2024") })
        main.onBackPressed()
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment })
        // The content is read again because DealerInfoFragment came back after back.
        content(main)!!.view!!.findViewById<View>(R.id.ll_send_message).performClick()
        assertTrue(Robo.idleUntil { content(main) is MessageInfoFragment && shows(main, "Chevrolet Авто Центр") })
    }

    @Test
    fun j17AddThenEditAReview() {
        signIn()
        val main = start()
        dealersTab(main)
        row(main.findViewById(R.id.ll_dashboard_content), "Chevrolet Авто Центр").performClick()
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment && shows(main, "Отзывы: 1") })
        // a first review: the form starts empty at one star
        var form = review(main)
        // With no earlier review from this user, the form starts at one star with an empty note.
        assertEquals(1f, form.findViewById<RatingBar>(R.id.rating_bar).rating)
        assertEquals("", form.findViewById<EditText>(R.id.et_note).text.toString())
        send(form, 5f, "Отлично")
        assertTrue(Robo.idleUntil { shows(main, "Отзывы: 2") && shows(main, "Отлично") })
        // The seeded review's 4 stars and the new 5 average to 4.5.
        assertEquals(4.5f, main.findViewById<RatingBar>(R.id.rating_bar).rating)
        // editing: the form holds the review, the count stays, the rating follows
        form = review(main)
        assertEquals(5f, form.findViewById<RatingBar>(R.id.rating_bar).rating)
        assertEquals("Отлично", form.findViewById<EditText>(R.id.et_note).text.toString())
        send(form, 2f, "Долго ждал")
        assertTrue(Robo.idleUntil { shows(main, "Долго ждал") })
        // Editing replaces 5 with 2, so (4 + 2) / 2 gives 3, while the count stays 2.
        assertTrue(Robo.idleUntil { main.findViewById<RatingBar>(R.id.rating_bar).rating == 3f })
        // The new note replaces the old one instead of adding a review.
        assertTrue(shows(main, "Отзывы: 2") && !shows(main, "Отлично"))
    }

    /** Opens the review form of the shown details and waits for it to fill (its "please wait" to go). */
    private fun review(main: MainActivity): View {
        // Counts ProgressDialogs before the tap, then waits for a new one that is no longer
        // showing, meaning the form has loaded.
        val waits = { ShadowDialog.getShownDialogs().filterIsInstance<android.app.ProgressDialog>() }
        val before = waits().size
        content(main)!!.view!!.findViewById<View>(R.id.ll_leave_feedback).performClick()
        assertTrue(Robo.idleUntil { waits().size > before && !waits().last().isShowing })
        return (main.supportFragmentManager.findFragmentByTag("feedback") as MyFeedbackDialog).myView!!
    }

    /**
     * Sets stars and note, then sends.
     */
    private fun send(form: View, stars: Float, note: String) {
        form.findViewById<RatingBar>(R.id.rating_bar).rating = stars
        form.findViewById<EditText>(R.id.et_note).setText(note)
        form.findViewById<View>(R.id.tv_send).performClick()
    }

    @Test
    fun reviewsAndMessagesNeedSignInAndAReviewAStar() {
        val main = start()
        dealersTab(main)
        row(main.findViewById(R.id.ll_dashboard_content), "Chevrolet Авто Центр").performClick()
        assertTrue(Robo.idleUntil { content(main) is DealerInfoFragment && shows(main, "Отзывы: 1") })
        // Both reviewing and messaging show the not_auth dialog to a guest.
        for (id in listOf(R.id.ll_leave_feedback, R.id.ll_send_message)) {
            main.findViewById<View>(id).performClick()
            assertTrue(Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.not_auth)))
            ShadowDialog.getLatestDialog().dismiss()
        }
        signIn()
        // Zero stars are refused with a toast. The form stays open and the count stays at 1.
        send(review(main), 0f, "Без звёзд")
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() == "Оценка от 1 до 5" })
        assertTrue(main.supportFragmentManager.findFragmentByTag("feedback")!!.isAdded && shows(main, "Отзывы: 1"))
    }

    @Test
    fun mapWithNoLocationProviderOffersTheSettings() {
        grantLocation()
        val main = start()
        // GPS is turned off before the map opens, so the map asks to enable location.
        shadowOf(main.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        serviceCategory(main)
        main.findViewById<View>(R.id.iv_service_map).performClick()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.let { Robo.texts(it.window!!.decorView).contains(main.getString(R.string.enable_location)) } == true })
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Robo.idleUntil { shadowOf(main).nextStartedActivity?.action == android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS })
    }
}

/** Paging: a seed with 25 dealers of cars and 26 ads of Chevrolet's, 20 a page. */
@RunWith(RobolectricTestRunner::class)
class DealerPagingTest {
    companion object {
        private lateinit var server: BackendServer
        private lateinit var seed: File
        /**
         * Adding 23 dealers to the seeded two gives 25, and 25 ads added to Chevrolet's one in
         * stock give 26. Both need a second page after 20.
         */
        @BeforeClass @JvmStatic fun startServer() {
            val db = JsonParser.parseString(File("stubs/backend/data.json").readText()).asJsonObject
            for (i in 100 until 123) db.getAsJsonArray("dealers").add(JsonParser.parseString(
                """{"id":"$i","kind":"dealer","categories":["1"],"name":"Дилер $i","city_id":"1","geo_lat":"41.3","geo_lng":"69.2"}"""))
            for (i in 100 until 125) db.getAsJsonArray("ads").add(JsonParser.parseString(
                """{"id":"$i","user_id":"3","category_id":"1","name":"Авто $i","price":"1000","currency":"usd","city_id":"1","status":"1","created":"01.01.2024 10:00"}"""))
            seed = File.createTempFile("data", ".json").apply { writeText(db.toString()); deleteOnExit() }
            // Port 0 lets the server take a free port.
            server = BackendServer(0, seed.path)
            // The server's URL is set as gta.baseUrl before the first test starts the app.
            System.setProperty("gta.baseUrl", server.url())
        }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Before fun fresh() = Robo.fresh()

    /** Scrolling to the last row loads the next page, and none after the last. */
    private fun pages(list: RecyclerView) {
        // Waits for the first page of 20. Scrolling to the 20th row must load more, and scrolling
        // to the last must load nothing further, which the callers check by exact count.
        assertTrue(Robo.idleUntil { list.adapter?.itemCount == 20 })
        list.scrollToPosition(19)
        assertTrue(Robo.idleUntil { list.adapter!!.itemCount > 20 })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Robo.idleUntil(2) { false }
        list.scrollToPosition(0)
        Robo.idleUntil(1) { false }
    }

    @Test
    fun dealersAndADealersAdsPage() {
        val main = Jobs13To17Test.start()
        Jobs13To17Test.dealersTab(main)
        val dealers = main.findViewById<View>(R.id.ll_dashboard_content).findViewById<RecyclerView>(R.id.recycler)
        pages(dealers)
        // 20 on the first page and 5 on the second.
        assertEquals(25, dealers.adapter!!.itemCount)
        Jobs13To17Test.row(dealers, "Chevrolet Авто Центр").findViewById<View>(R.id.tv_stokcs).performClick()
        assertTrue(Robo.idleUntil { MainActivity.getContentFragment(main) is DealerAvtoFragment })
        val ads = MainActivity.getContentFragment(main)!!.view!!.findViewById<RecyclerView>(R.id.recycler)
        pages(ads)
        // 20 on the first page and 6 on the second.
        assertEquals(26, ads.adapter!!.itemCount)
    }

    /** The cached first page of a dealer's ads stays when its fresh copy fails, the next page joins it, and a retry replaces it. */
    @Test
    fun aCachedPageWhoseFreshCopyFailsStays() {
        val main = Jobs13To17Test.start()
        Jobs13To17Test.dealersTab(main)
        val stock = { Jobs13To17Test.row(main.findViewById<View>(R.id.ll_dashboard_content), "Chevrolet Авто Центр").findViewById<View>(R.id.tv_stokcs) }
        val ads = { (MainActivity.getContentFragment(main) as? DealerAvtoFragment)?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount }
        val offline = { ShadowDialog.getLatestDialog()?.let { it.isShowing && Robo.texts(it.window!!.decorView).contains(main.getString(R.string.no_internet)) } == true }
        stock().performClick()
        assertTrue(Robo.idleUntil { ads() == 20 })
        main.onBackPressed()
        assertTrue(Robo.idleUntil { Jobs13To17Test.shows(main, "Chevrolet Авто Центр") })
        // The port is kept so a new server can take the stopped one's URL.
        val port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        // With the server down, reopening the ads shows the no_internet dialog.
        stock().performClick()
        assertTrue(Robo.idleUntil { offline() })
        ShadowDialog.getLatestDialog().dismiss()
        server = BackendServer(port, seed.path)
        // The cached first page of 20 stays under the failed refresh.
        assertEquals(20, ads())
        MainActivity.getContentFragment(main)!!.view!!.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(19)
        // The next page loads from the restarted server and joins the cached one: 20 plus 6 gives
        // 26.
        assertTrue(Robo.idleUntil { ads() == 26 })
        // Повторить after such a failure shows the fresh first page in place of the cached one.
        main.onBackPressed()
        assertTrue(Robo.idleUntil { Jobs13To17Test.shows(main, "Chevrolet Авто Центр") })
        server.stop()
        stock().performClick()
        assertTrue(Robo.idleUntil { offline() })
        server = BackendServer(port, seed.path)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Robo.idleUntil { Robo.noProgress() })
        // The retried first page replaces the merged list, so the count drops from 26 to 20.
        assertEquals(20, ads())
    }
}
