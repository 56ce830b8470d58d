/*
 * Robolectric tests of the dashboard, sub-category picker, ad list paging and filter panel, ad
 * details, call sheet and favourites, run against one BackendServer shared by the class.
 * startServer seeds 21 used spare parts through authorised multipart posts, so the parts list
 * spans two pages of 20 and shows a banner row, and their ids are kept for the favourites test.
 * The helpers find views by id, read visible texts through Robo.texts, scroll the dashboard's
 * recycler to a titled row and pick popup items by calling the shadow's listener directly. main is
 * set by openDashboard or Robo.toMain before any helper that reads it, and fresh() clears the
 * static FavoriteFragment.lastCategory so one test's remembered tab does not carry into another.
 */
package com.dallevio.gta

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.AdsInfoFragment
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.FavoriteFragment
import com.dallevio.gta.ui.MessageInfoFragment
import com.dallevio.gta.ui.SubCategoryFragment
import com.dallevio.gta.ui.dashboard.announce.DashboardAnnounceAdapter
import com.google.android.material.tabs.TabLayout
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J5–J10: dashboard, sub-categories, ads list with filters, ad details, calling, favourites. */
@RunWith(RobolectricTestRunner::class)
class Jobs5To10Test {
    companion object {
        private lateinit var server: BackendServer

        /**
         * Ids of the seeded parts in creation order, filled once in startServer and favourited by
         * j10Favourites.
         */
        private val partIds = mutableListOf<String>()

        /** 21 used spare parts of the seeded user in "Двигатель", so lists have two pages and a banner row. */
        @BeforeClass @JvmStatic fun startServer() {
            server = Robo.startServer()
            // Each reply's first "id":"digits" match gives the new ad's id, and !! stops start-up
            // if none is found. Parts are named Запчасть 1 to 21 and priced 100000 to 100020 сум,
            // all of type used.
            repeat(21) { partIds += Regex("\"id\":\"(\\d+)").find(post("announcement/create?category=31", "ProductTranslation[name][ru]" to "Запчасть ${it + 1}",
                "Product[price]" to "${100000 + it}", "Product[currency]" to "uzs", "Product[type]" to "used"))!!.groupValues[1] }
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()

        /**
         * Sends a form-data POST under ru/ with the fixed Basic token, fails the test on any
         * non-success status and returns the body text; use closes the response.
         */
        fun post(path: String, vararg parts: Pair<String, String>): String {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            parts.forEach { body.addFormDataPart(it.first, it.second) }
            return OkHttpClient().newCall(Request.Builder().url(server.url() + "ru/" + path).header("Authorization", "Basic demo-token-1")
                .post(body.build()).build()).execute().use { assertTrue(it.isSuccessful); it.body()!!.string() }
        }

        /** Signs in as the app does: the login answer and then the user's info are stored. */
        fun signIn(phone: String, password: String) {
            // Login is stored in Api.register before userInfo is fetched; the settings tests show
            // requests without Api.register are refused, so this order matters.
            val text = { v: String -> RequestBody.create(MediaType.parse("text/plain"), v) }
            Api.register = App.api.login(username = text(phone), password = text(password), fbToken = null).execute().body()
            Api.userInfo = App.api.userInfo().execute().body()
        }
    }

    /**
     * lastCategory is static and remembers the favourites tab, so it must be cleared before each
     * test.
     */
    @Before fun fresh() {
        Robo.fresh()
        FavoriteFragment.lastCategory = ""
    }

    private lateinit var main: MainActivity
    /**
     * The first DashboardFragment the activity holds, even while another fragment covers
     * fl_content; top is whatever fragment occupies fl_content now.
     */
    private val dash get() = main.supportFragmentManager.fragments.first { it is DashboardFragment } as DashboardFragment
    private val top get() = main.supportFragmentManager.findFragmentById(R.id.fl_content)!!
    private fun <T : View> find(id: Int): T = main.findViewById(id)
    /**
     * An exact match against all texts in the window; a longer text that merely contains it does
     * not count.
     */
    private fun shows(text: String) = Robo.texts(main.window.decorView).any { it == text }
    private fun waitFor(text: String) = assertTrue(text, Robo.idleUntil { shows(text) })
    /**
     * Looked up again on each call because the dashboard's content child fragment can be replaced
     * when the category changes.
     */
    private fun recycler(): RecyclerView = dash.childFragmentManager.findFragmentById(R.id.ll_dashboard_content)!!.view!!.findViewById(R.id.recycler)
    /**
     * Searches only the children laid out now, so the row must be on screen; first() throws if it
     * is not.
     */
    private fun row(rv: ViewGroup, title: String): View = (0 until rv.childCount).map { rv.getChildAt(it) }
        .first { Robo.texts(it).contains(title) }

    /** The dashboard row of that ad, scrolled into view. */
    private fun rowOf(title: String): View {
        // Polls until the adapter's items hold the title, since lists load asynchronously, then
        // scrolls to it and waits for its holder to be bound. rv and i are set inside the lambda
        // for use afterwards, and a failure lists the titles that were loaded.
        lateinit var rv: RecyclerView
        var i = -1
        val found = Robo.idleUntil {
            rv = recycler()
            i = (rv.adapter as DashboardAnnounceAdapter).items.indexOfFirst { it.title == title }
            i >= 0
        }
        assertTrue("$title in ${titles()}", found)
        rv.scrollToPosition(i)
        assertTrue(Robo.idleUntil { rv.findViewHolderForAdapterPosition(i) != null })
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun titles() = (recycler().adapter as DashboardAnnounceAdapter).items.map { it.title }

    private fun openDashboard() {
        main = Robo.toMain()
        waitFor("Chevrolet Malibu 2, 2024")
    }

    /**
     * Waits for the category panel to become visible, since its rows exist only then.
     */
    private fun pickCategory(name: String) {
        find<View>(R.id.ll_category).performClick()
        Robo.idleUntil { find<View>(R.id.ll_category_content).visibility == View.VISIBLE }
        row(find(R.id.rv_category_list), name).performClick()
    }

    private fun tabs(tl: TabLayout) = (0 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() }

    /**
     * Calls the popup's listener directly with the item titled so; first() throws if the menu
     * lacks it.
     */
    private fun popupPick(name: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == name }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /**
     * Switching the currency changes the prices shown on rows, from 118 000 000 сум to 9 365 у.е.
     * for the Cobalt. Spare parts bring four type tabs and a sub-category chip. Tab 1 lists only
     * the single new item, and tab 2 lists the first page of 20 used parts. In car services,
     * choosing СТО shows a city chooser, and picking Самарканд reloads the list for that city, so
     * СТО Мастер goes away.
     */
    @Test
    fun j5DashboardCategoriesTypesCurrencyCityBanner() {
        openDashboard()
        val currency = find<TextView>(R.id.tv_main_currency)
        assertEquals("сум", currency.text.toString())
        assertTrue(Robo.texts(rowOf("Chevrolet Cobalt, 2019")).contains("118 000 000 сум"))
        currency.performClick()
        assertEquals("usd", Api.appCurrency)
        assertEquals("у.е.", currency.text.toString())
        assertTrue(Robo.idleUntil { Robo.texts(rowOf("Chevrolet Cobalt, 2019")).contains("9 365 у.е.") })

        pickCategory("Запчасти")
        assertEquals("Запчасти", find<TextView>(R.id.tv_category).text.toString())
        assertEquals(listOf("Все объявления", "Новые", "Б/у", "От дилеров"), tabs(find(R.id.tl_types)))
        assertEquals(View.VISIBLE, find<View>(R.id.tv_sub_category).visibility)
        rowOf("Запчасть 1")
        // every tenth row carries the first banner, which opens its URL
        recycler().scrollToPosition(10)
        // Row 10 exists only when the list holds more than ten items, which the 21 seeded parts
        // provide.
        assertTrue(Robo.idleUntil { recycler().findViewHolderForAdapterPosition(10) != null })
        val banner = recycler().findViewHolderForAdapterPosition(10)!!.itemView.findViewById<View>(R.id.iv_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://classifieds.example/promo/autosalon", opened.dataString)

        find<TabLayout>(R.id.tl_types).getTabAt(1)!!.select()
        assertTrue(Robo.idleUntil { titles() == listOf("Зимние шины R16, комплект") })
        find<TabLayout>(R.id.tl_types).getTabAt(2)!!.select()
        assertTrue(Robo.idleUntil { titles().size == 20 && "Запчасть 1" in titles() })

        pickCategory("Автосервисы")
        waitFor("СТО")
        row(dash.childFragmentManager.findFragmentById(R.id.ll_dashboard_content)!!.view!!.findViewById(R.id.recycler), "СТО").performClick()
        waitFor("СТО Мастер")
        val city = find<TextView>(R.id.tv_city)
        assertEquals(View.VISIBLE, city.visibility)
        city.performClick()
        assertTrue(Robo.idleUntil { ShadowPopupMenu.getLatestPopupMenu() != null })
        popupPick("Самарканд")
        assertEquals("Самарканд", city.text.toString())
        waitFor("Самарканд Авто Сервис")
        assertFalse(shows("СТО Мастер"))
    }

    /**
     * With no sub-category chosen, both excavators are listed. The chip opens SubCategoryFragment
     * over the dashboard. A row with children replaces the list in place and sets the title, and
     * the back icon returns to the top. The exact-match check on Экскаваторы passes only once the
     * deeper level has replaced the top one.
     */
    @Test
    fun j6SubCategoryPickerWithDeeperLevels() {
        openDashboard()
        pickCategory("Спецтехника")
        assertTrue(Robo.idleUntil { titles() == listOf("Экскаватор-погрузчик JCB 3CX", "Экскаватор CAT 320D") })
        val chip = find<TextView>(R.id.tv_sub_category)
        assertEquals("Выберите подкатегорию", chip.text.toString())
        chip.performClick()
        assertTrue(Robo.idleUntil { top is SubCategoryFragment })
        val picker = top.view!!
        waitFor("Погрузчики")
        row(picker.findViewById(R.id.recycler), "Погрузчики").performClick()
        // a row with children loads the next level from category/list?id=
        waitFor("Экскаваторы-погрузчики")
        assertEquals("Погрузчики", picker.findViewById<TextView>(R.id.tv_title).text.toString())
        assertFalse(shows("Экскаваторы"))
        picker.findViewById<View>(R.id.iv_backstack).performClick()
        waitFor("Экскаваторы")
        // two levels down, back goes up one level at a time; a level that comes while the app is
        // away is there on return
        Robo.leaveWhileLoading(server) { row(picker.findViewById(R.id.recycler), "Экскаваторы").performClick() }
        // noProgress confirms no loading indicator was left behind by the level that arrived while
        // away.
        waitFor("Гусеничные")
        assertTrue(Robo.noProgress())
        row(picker.findViewById(R.id.recycler), "Гусеничные").performClick()
        waitFor("Мини-экскаваторы")
        // Inside the picker each back press goes up one level; at the top the title reads На
        // главную.
        main.onBackPressed()
        assertEquals("Экскаваторы", picker.findViewById<TextView>(R.id.tv_title).text.toString())
        main.onBackPressed()
        assertEquals("На главную", picker.findViewById<TextView>(R.id.tv_title).text.toString())
        waitFor("Погрузчики")
        row(picker.findViewById(R.id.recycler), "Погрузчики").performClick()
        waitFor("Экскаваторы-погрузчики")
        row(picker.findViewById(R.id.recycler), "Экскаваторы-погрузчики").performClick()
        // a leaf closes the picker and filters the list by it
        assertTrue(Robo.idleUntil { top is DashboardFragment })
        assertEquals("Экскаваторы-погрузчики", chip.text.toString())
        assertTrue(Robo.idleUntil { titles() == listOf("Экскаватор-погрузчик JCB 3CX") })
    }

    /**
     * The view of the dashboard's content child fragment, which holds the swipe container.
     */
    private fun content(): View = dash.childFragmentManager.findFragmentById(R.id.ll_dashboard_content)!!.view!!

    /** The filter panel's row titled so. */
    private fun filterRow(title: String): View = find<ViewGroup>(R.id.ll_filter_content_scroll).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_title)?.text == title }
    }

    /**
     * The live result count shown on the panel's button, compared as its full text.
     */
    private fun count() = find<TextView>(R.id.tv_filter_result_count).text.toString()

    /**
     * Waits for both the expected total and a car-only row, so the panel is fully built before
     * rows are used.
     */
    private fun openFilter(total: String) {
        find<View>(R.id.iv_filter).performClick()
        assertTrue(Robo.idleUntil { count() == "Показать результаты: $total" && shows("Коробка передач") })
    }

    /** What a pull on the list hands to the app (the gesture itself is the platform's). */
    private fun swipeDown(v: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Row texts combine price, city and date, dealer and specs. Two photos give a two-page pager,
     * and one photo gives a single child in ll_photos. All four cars are counted at first and the
     * panel shows five brand logos. The mileage limit of 1 000 000 is typed before the first brand
     * is chosen, which narrows the count to 2. Model Malibu narrows it to 1, and the show button
     * hides the panel and reloads the list. Cancel brings back all four.
     */
    @Test
    fun j7AdsListPagingRefreshAndFilterPanel() {
        openDashboard()
        val malibu = rowOf("Chevrolet Malibu 2, 2024")
        assertTrue(Robo.texts(malibu).containsAll(listOf("403 200 000 сум", "Ташкент, 05.06.2024 10:00", "Chevrolet Авто Центр",
            "0 км, Седан, Автомат, Бензин")))
        assertEquals(2, malibu.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(1, rowOf("Chevrolet Cobalt, 2019").findViewById<ViewGroup>(R.id.ll_photos).childCount)

        // brand logos, model, the live count, and the list reloading with the filter
        openFilter("4")
        assertEquals(5, find<RecyclerView>(R.id.rv_brands).adapter!!.itemCount)
        filterRow("Пробег, км").findViewById<EditText>(R.id.tv_end).setText("1000000")
        find<RecyclerView>(R.id.rv_brands).getChildAt(0).findViewById<View>(R.id.holder).performClick()
        assertTrue(Robo.idleUntil { count() == "Показать результаты: 2" })
        // the panel rebuilt for the brand still shows what was typed
        assertEquals("1000000", filterRow("Пробег, км").findViewById<EditText>(R.id.tv_end).text.toString())
        filterRow("Модель").findViewById<View>(R.id.cv_item).performClick()
        popupPick("Malibu")
        assertTrue(Robo.idleUntil { count() == "Показать результаты: 1" && shows("Malibu") })
        find<View>(R.id.btn_show_filter).performClick()
        assertEquals(View.GONE, find<View>(R.id.ll_filter_content).visibility)
        assertTrue(Robo.idleUntil { titles() == listOf("Chevrolet Malibu 2, 2024") })
        find<View>(R.id.iv_filter).performClick()
        find<View>(R.id.iv_cancel).performClick()
        assertTrue(Robo.idleUntil { titles().size == 4 })

        // paging on binding the last row, then swipe-to-refresh back to the first page
        pickCategory("Запчасти")
        // Scrolling to row 19 binds the last row of the first page, which loads page 2, so the
        // count goes above 20; a refresh drops back to the first 20.
        assertTrue(Robo.idleUntil { titles().size == 20 })
        recycler().scrollToPosition(19)
        assertTrue(Robo.idleUntil { titles().size > 20 && "Зимние шины R16, комплект" in titles() })
        swipeDown(content().findViewById(R.id.swipe_container))
        assertTrue(Robo.idleUntil { titles().size == 20 })

        // a special category's panel has no brand, model or mileage rows
        find<View>(R.id.iv_filter).performClick()
        // The spare-parts panel is built without the car rows, so only its own rows appear.
        assertTrue(Robo.idleUntil { shows("Только с фото") })
        assertFalse(shows("Модель") || shows("Пробег, км"))
    }

    /** Before the categories come: the category panel opens and closes, and the currency switches. */
    @Test
    fun dashboardBeforeTheCategoriesCome() = Robo.holding(server) {
        // Inside the holding block the category panel is toggled open and shut, ending GONE, and
        // the currency still switches, all before any category data has been shown.
        main = Robo.toMain()
        find<View>(R.id.ll_category).performClick()
        find<View>(R.id.ll_category).performClick()
        assertEquals(View.GONE, find<View>(R.id.ll_category_content).visibility)
        find<View>(R.id.tv_main_currency).performClick()
        assertEquals("usd", Api.appCurrency)
    }

    /** getFilter: several option values reach the server as several filters[], and every other row joins the map. */
    @Test
    fun filterMapSendsEachChoice() {
        // Each choice changes the live count: photo-only 3, untick 4; Седан with Автомат 2; heated
        // seats 1, untick 2; Самарканд 0, Все 2; mileage up to 10000 gives 1, cleared gives 2.
        // Sorting by price ascending puts the Camry at 371 700 000 before the Malibu at 403 200
        // 000. After ticking heated seats again, cancel also unticks it, and all four return.
        openDashboard()
        openFilter("4")
        fun expect(n: Int) = assertTrue("$n, shown ${count()}", Robo.idleUntil { count() == "Показать результаты: $n" })
        filterRow("Только с фото").findViewById<View>(R.id.cv_item).performClick()
        expect(3)
        filterRow("Только с фото").findViewById<View>(R.id.cv_item).performClick()
        expect(4)
        filterRow("Кузов").findViewById<View>(R.id.cv_item).performClick()
        popupPick("Седан")
        filterRow("Коробка передач").findViewById<View>(R.id.cv_item).performClick()
        popupPick("Автомат")
        expect(2)
        val heated = filterRow("Комфорт").let { g -> row(g.findViewById(R.id.ll_options_checks), "Подогрев сидений") }
        heated.findViewById<View>(R.id.check_box).performClick()
        expect(1)
        heated.findViewById<View>(R.id.check_box).performClick()
        expect(2)
        filterRow("Город").findViewById<View>(R.id.cv_item).performClick()
        // Waits until the city popup holds all four entries, since its items may arrive after the
        // panel.
        assertTrue(Robo.idleUntil { ShadowPopupMenu.getLatestPopupMenu()?.menu?.size() == 4 })
        popupPick("Самарканд")
        expect(0)
        filterRow("Город").findViewById<View>(R.id.cv_item).performClick()
        popupPick("Все")
        expect(2)
        filterRow("Пробег, км").findViewById<EditText>(R.id.tv_end).setText("10000")
        expect(1)
        filterRow("Пробег, км").findViewById<EditText>(R.id.tv_end).setText("")
        expect(2)
        filterRow("Сортировка").findViewById<View>(R.id.cv_item).performClick()
        popupPick("По цене")
        filterRow("Порядок сортировки").findViewById<View>(R.id.cv_item).performClick()
        popupPick("По возрастанию")
        find<View>(R.id.btn_show_filter).performClick()
        assertTrue(Robo.idleUntil { titles() == listOf("Toyota Camry 70, 2021", "Chevrolet Malibu 2, 2024") })
        // the reset clears ticked options as well
        find<View>(R.id.iv_filter).performClick()
        filterRow("Комфорт").let { g -> row(g.findViewById(R.id.ll_options_checks), "Подогрев сидений") }.findViewById<View>(R.id.check_box).performClick()
        expect(1)
        find<View>(R.id.iv_cancel).performClick()
        assertTrue(Robo.idleUntil { titles().size == 4 })
    }

    /**
     * Clicks the row and waits until the details fragment shows that title, then returns its view.
     */
    private fun details(title: String): View {
        rowOf(title).performClick()
        assertTrue(Robo.idleUntil { (top as? AdsInfoFragment)?.view?.findViewById<TextView>(R.id.tv_title)?.text == title })
        return top.view!!
    }

    /**
     * Joins each child's texts with spaces; for example "Пробег" and "45 000 км" give "Пробег 45
     * 000 км".
     */
    private fun rows(g: ViewGroup) = (0 until g.childCount).map { Robo.texts(g.getChildAt(it)).joinToString(" ") }

    /**
     * The Camry's details show the price, view count, three photos with three tabs, the spec rows
     * and the equipment rows. A photo click opens a dialog whose content is a ViewPager over all
     * three photos. Without an account, sending a message shows a warning dialog; after signIn,
     * the messages screen opens. Two back presses go from messages to details and then to the
     * dashboard. The Lada shows Договорная, four spec rows and no equipment block.
     */
    @Test
    fun j8AdDetails() {
        openDashboard()
        val info = details("Toyota Camry 70, 2021")
        assertEquals("Toyota Camry 70, 2021", info.findViewById<TextView>(R.id.info_toolbar_title).text.toString())
        assertEquals("371 700 000 сум", info.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals("78", info.findViewById<TextView>(R.id.tv_viewer).text.toString())
        assertEquals(3, info.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(3, info.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertEquals(listOf("Пробег 45 000 км", "Кузов: Седан", "Коробка передач: Автомат", "Топливо: Бензин"), rows(info.findViewById(R.id.ll_head_spec)))
        assertEquals(listOf("Цвет Чёрный", "Комфорт Кондиционер, Подогрев сидений", "Безопасность ABS, Подушки безопасности"),
            rows(info.findViewById(R.id.ll_ads_equipment)))
        assertEquals("Полная комплектация.", info.findViewById<TextView>(R.id.tv_desc).text.toString())
        // a photo opens the full-screen viewer over all photos
        info.findViewById<ViewPager>(R.id.view_pager).getChildAt(0).performClick()
        val viewer = ShadowDialog.getLatestDialog()
        assertEquals(3, (viewer.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0).let { (it as ViewPager).adapter!!.count })
        viewer.dismiss()
        // sending a message needs an account
        info.findViewById<View>(R.id.ll_send_message).performClick()
        assertTrue(Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Внимание"))
        ShadowDialog.getLatestDialog().dismiss()
        signIn("+998911112233", "secret2")
        info.findViewById<View>(R.id.ll_send_message).performClick()
        assertTrue(Robo.idleUntil { top is MessageInfoFragment })

        // specs without equipment still show (mileage and main options)
        main.onBackPressed()
        main.onBackPressed()
        val lada = details("Lada Granta, 2016")
        assertEquals("Договорная", lada.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals(View.VISIBLE, lada.findViewById<View>(R.id.ll_head_spec).visibility)
        assertEquals(4, lada.findViewById<ViewGroup>(R.id.ll_head_spec).childCount)
        assertEquals(View.GONE, lada.findViewById<View>(R.id.ll_head_equip).visibility)
    }

    private fun sheet(): List<String> = Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * One number on the sheet: clicking it dials that number at once. Several numbers sit on one
     * line separated by a newline, and clicking them opens a two-item chooser whose item 1 dials
     * the second number. An ad with no number hides the call button on its row and in its details.
     * Marked as a favourite, its id "8" enters favoriteIds, and in the favourites list the button
     * stays but answers with a toast.
     */
    @Test
    fun j9CallSheet() {
        signIn("+998911112233", "secret2")
        openDashboard()
        // one number: the dialer
        rowOf("Toyota Camry 70, 2021").findViewById<View>(R.id.ll_call).performClick()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(sheet().containsAll(listOf("Toyota Ташкент", "+998712000002")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_call_number).performClick()
        shadowOf(main).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+998712000002", it.dataString)
        }
        ShadowDialog.getLatestDialog().dismiss()
        // several numbers, from the details: a chooser
        details("Chevrolet Malibu 2, 2024").findViewById<View>(R.id.ll_call).performClick()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(sheet().containsAll(listOf("Chevrolet Авто Центр", "+998712000001\n+998712000011")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_call_number).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, chooser.listView.count)
        shadowOf(chooser.listView).performItemClick(1)
        assertEquals("tel:+998712000011", shadowOf(main).nextStartedActivity.dataString)

        // no number: no call button on the row or the details
        main.onBackPressed()
        pickCategory("Спецтехника")
        assertEquals(View.GONE, rowOf("Экскаватор-погрузчик JCB 3CX").findViewById<View>(R.id.ll_call).visibility)
        val jcb = details("Экскаватор-погрузчик JCB 3CX")
        assertEquals(View.GONE, jcb.findViewById<View>(R.id.ll_call).visibility)
        // the favourites' premium rows keep the button: there the empty answer gives a toast
        main.onBackPressed()
        rowOf("Экскаватор-погрузчик JCB 3CX").findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.idleUntil { "8" in DashboardFragment.favoriteIds })
        main.findViewById<View>(R.id.ll_favorite).performClick()
        assertTrue(Robo.idleUntil { (top as? FavoriteFragment)?.view?.findViewById<RecyclerView>(R.id.recycler)?.childCount ?: 0 > 0 })
        val fav = top.view!!.findViewById<RecyclerView>(R.id.recycler)
        row(fav, "Экскаватор-погрузчик JCB 3CX").findViewById<View>(R.id.ll_call).performClick()
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() == "Номер телефона не указан" })
    }

    /**
     * The star's drawable resource, which tells filled (favourite) from empty.
     */
    private fun star(row: View) = shadowOf(row.findViewById<ImageView>(R.id.iv_favorite).drawable).createdFromResId

    private fun favourites(): List<String> = ((top as? FavoriteFragment)?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter
        as? FavoriteFragment.FavoriteAdapter)?.items?.map { it.title } ?: emptyList()

    /**
     * The Camry's star is already filled after sign-in, and two clicks on the Malibu fill and then
     * empty its star, leaving id "1" out of favoriteIds. The favourites screen shows 20, then 22
     * after paging: 21 parts plus the Camry. One more idle second keeps 22, so the page is not
     * appended twice. In the parts tab the newest part comes first. Removing Запчасть 21 leaves
     * 20, so one page now reaches Запчасть 1. Tab 1 and its list are restored on return.
     */
    @Test
    fun j10Favourites() {
        signIn("+998901234567", "secret1")
        partIds.forEach { post("favorite/add", "id" to it) }
        openDashboard()
        // the stars show favorite/get-ids and toggle through favorite/add
        assertTrue(Robo.idleUntil { star(rowOf("Toyota Camry 70, 2021")) == R.drawable.ic_star_filled })
        assertEquals(R.drawable.ic_star, star(rowOf("Chevrolet Malibu 2, 2024")))
        rowOf("Chevrolet Malibu 2, 2024").findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.idleUntil { star(rowOf("Chevrolet Malibu 2, 2024")) == R.drawable.ic_star_filled })
        rowOf("Chevrolet Malibu 2, 2024").findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.idleUntil { star(rowOf("Chevrolet Malibu 2, 2024")) == R.drawable.ic_star })
        assertFalse("1" in DashboardFragment.favoriteIds)

        // the screen: category tabs and paging
        main.findViewById<View>(R.id.ll_favorite).performClick()
        assertTrue(Robo.idleUntil { favourites().size == 20 })
        val tabs = top.view!!.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Всё избранное", "Легковые автомобили", "Запчасти"), tabs(tabs))
        val list = top.view!!.findViewById<RecyclerView>(R.id.recycler)
        list.scrollToPosition(19)
        assertTrue(Robo.idleUntil { favourites().size == 22 && "Toyota Camry 70, 2021" in favourites() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(22, favourites().size)
        tabs.getTabAt(2)!!.select()
        assertTrue(Robo.idleUntil { favourites().size == 20 && favourites()[0] == "Запчасть 21" })
        // the star there removes the ad and reloads
        assertTrue(Robo.idleUntil { list.childCount > 0 })
        row(list, "Запчасть 21").findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(Robo.idleUntil { favourites().size == 20 && favourites()[0] == "Запчасть 20" && "Запчасть 1" in favourites() })
        tabs.getTabAt(1)!!.select()
        assertTrue(Robo.idleUntil { favourites() == listOf("Toyota Camry 70, 2021") })

        // coming back, the remembered tab and its list agree
        main.onBackPressed()
        assertTrue(Robo.idleUntil { top is DashboardFragment })
        main.findViewById<View>(R.id.ll_favorite).performClick()
        assertTrue(Robo.idleUntil { favourites().isNotEmpty() })
        assertEquals(1, top.view!!.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        assertEquals(listOf("Toyota Camry 70, 2021"), favourites())
    }

    @Test
    fun favouritesComingBackFromAnAdListEachOnce() {
        // a dealer's account, whose favourites no other test keeps
        signIn("+998712000002", "dealer2")
        App.api.favoriteAdd(id = RequestBody.create(MediaType.parse("text/plain"), "1")).execute()
        openDashboard()
        main.findViewById<View>(R.id.ll_favorite).performClick()
        assertTrue(Robo.idleUntil { favourites() == listOf("Chevrolet Malibu 2, 2024") })
        val list = top.view!!.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(Robo.idleUntil { list.childCount > 0 })
        row(list, "Chevrolet Malibu 2, 2024").performClick()
        assertTrue(Robo.idleUntil { top !is FavoriteFragment })
        main.onBackPressed()
        assertTrue(Robo.idleUntil { top is FavoriteFragment && favourites().isNotEmpty() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Chevrolet Malibu 2, 2024"), favourites())
    }
}
