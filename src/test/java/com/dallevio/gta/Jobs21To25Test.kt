/*
 * Robolectric tests of the news, wiki, fines, parking-fee and guide screens, each reached from the
 * launcher as a first-run guest against one shared BackendServer. Before each test, Robo.fresh()
 * resets app state. open() walks from the launcher through start and the skipped guide to
 * MainActivity and taps one drawer row. The other helpers read the content fragment's list rows,
 * tab titles and brand list, and drive the search field. Several tests recreate Robo.followed to
 * check that a rebuilt screen loads its state again. Others use Robo.leaveWhileLoading to check
 * that a load cut off by leaving is redone on return.
 */
package com.dallevio.gta

import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.NewsInfoFragment
import com.dallevio.gta.ui.WikInfoFragment
import com.dallevio.gta.ui.WikiCategoryFragment
import com.dallevio.gta.ui.WikiModelFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** J21–J25: news, the wiki, fines, parking fee and the guide, from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class Jobs21To25Test {
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Before fun fresh() = Robo.fresh()

    /** A guest's first start: start, skip the guide, then the drawer row [row]. */
    private fun open(row: Int): MainActivity {
        val intro = Robo.launcher()
        intro.findViewById<View>(R.id.ll_start).performClick()
        // The guide is only built after start is tapped, so this waits for its skip button.
        Robo.idleUntil { intro.findViewById<View>(R.id.skip_button) != null }
        intro.findViewById<View>(R.id.skip_button).performClick()
        val main = Robo.follow(intro, MainActivity::class.java)
        main.findViewById<View>(row).performClick()
        // Lets the fragment transaction from the row click settle.
        Robo.idleUntil(1) { false }
        return main
    }

    /**
     * The !! fails the test when no content fragment or view exists yet.
     */
    private fun top(main: MainActivity): View = main.contentFragment!!.view!!

    /**
     * A view holder exists only for a bound position, so the !! fails if row i is off screen or
     * not loaded.
     */
    private fun row(main: MainActivity, i: Int): View =
        top(main).findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(i)!!.itemView

    private fun tabs(t: TabLayout) = (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() }

    /**
     * Returns an empty list while the adapter is not a brand adapter, so idleUntil keeps polling
     * instead of throwing.
     */
    private fun brands(main: MainActivity): List<String> =
        (main.findViewById<RecyclerView>(R.id.recycler).adapter as? WikiCategoryFragment.WikiBrandAdapter)?.items?.map { it.name } ?: emptyList()

    private fun search(main: MainActivity, text: String) {
        // The search icon shows the field, and the IME search action submits the query.
        main.findViewById<View>(R.id.iv_search_filter).performClick()
        val et = main.findViewById<EditText>(R.id.et_search)
        et.setText(text)
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun j21NewsListAndItemPage() {
        val main = open(R.id.ll_news)
        assertTrue(Robo.idleUntil { Robo.texts(top(main)).contains("Новые правила техосмотра") })
        val first = row(main, 0)
        assertEquals(listOf("Изменены штрафы за превышение скорости", "Новые суммы действуют с 1 июля.", "05.06.2024 10:00"), Robo.texts(first))
        // A news item without a picture hides its image view.
        assertEquals(View.GONE, first.findViewById<View>(R.id.iv_image).visibility)
        val second = row(main, 1)
        val teaser = second.findViewById<TextView>(R.id.tv_message).text as Spanned
        assertEquals("Техосмотр можно пройти онлайн.", teaser.toString())
        // The teaser keeps exactly one style span from its source markup.
        assertEquals(1, teaser.getSpans(0, teaser.length, StyleSpan::class.java).size)
        assertEquals("01.06.2024 09:00", second.findViewById<TextView>(R.id.tv_date).text.toString())
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.iv_image).visibility)

        second.performClick()
        assertTrue(Robo.idleUntil { main.contentFragment is NewsInfoFragment && Robo.texts(top(main)).contains("01.06.2024 09:00") })
        val page = Robo.texts(top(main)).map { it.trim() }
        assertTrue(page.containsAll(listOf("Новые правила техосмотра", "С 1 июня запись, оплата и результат техосмотра — онлайн.")))
        // recreated by the system, the page asks for the same news
        val again = Robo.followed.recreate().get() as MainActivity
        assertTrue(Robo.idleUntil { again.contentFragment is NewsInfoFragment && Robo.texts(top(again)).contains("01.06.2024 09:00") })
    }

    @Test
    fun j22WikiTabsBrandsPagingSearchModelsAndSpecs() {
        val main = open(R.id.ll_wiki)
        assertEquals(listOf("Легковые", "Грузовые"), tabs(main.findViewById(R.id.tl_types)))
        // The first page holds 20 brands. Scrolling to the last row loads the next page, which
        // brings the list to 23.
        assertTrue(Robo.idleUntil { brands(main).size == 20 })
        main.findViewById<RecyclerView>(R.id.recycler).scrollToPosition(19)
        assertTrue(Robo.idleUntil { brands(main).size == 23 })
        assertEquals(listOf("Subaru", "Peugeot", "BYD", "Geely"), brands(main).takeLast(4))

        // A partial upper-case query still narrows the list to one brand.
        search(main, "TOY")
        assertTrue(Robo.idleUntil { brands(main) == listOf("Toyota") })
        search(main, "BYD")
        assertTrue(Robo.idleUntil { Robo.texts(main.findViewById(R.id.recycler)) == listOf("BYD") })
        // Back drops the search, reloads the first page and stays in the wiki.
        main.onBackPressed()
        assertTrue(Robo.idleUntil { brands(main).size == 20 })
        assertTrue(main.contentFragment is WikiCategoryFragment)

        // left while the models load and come back to: they load again
        Robo.leaveWhileLoading(server) { row(main, 0).performClick() }
        assertTrue(Robo.idleUntil { main.contentFragment is WikiModelFragment && Robo.texts(top(main)) == listOf("Chevrolet", "Cobalt", "Malibu") })
        row(main, 0).performClick()
        assertTrue(Robo.idleUntil { main.contentFragment is WikInfoFragment && Robo.texts(top(main)).contains("Бюджетный седан.") })
        val info = top(main)
        assertEquals("Chevrolet, Cobalt", info.findViewById<TextView>(R.id.tv_title).text.toString())
        val specTabs = info.findViewById<TabLayout>(R.id.tl_types)
        assertEquals(listOf("Описание", "Комплектация"), tabs(specTabs))
        specTabs.getTabAt(1)!!.select()
        assertEquals(listOf("Двигатель", "1.5 л, 106 л.с., Бензин", "Размеры", "Длина 4479 мм, Клиренс 160 мм"),
            Robo.texts(info.findViewById(R.id.ll_tab_content)))
        specTabs.getTabAt(0)!!.select()
        assertEquals(listOf("Бюджетный седан."), Robo.texts(info.findViewById(R.id.ll_tab_content)))

        // recreated after the process was gone, with the companions empty again
        WikiModelFragment.mBrand = null
        WikInfoFragment.mModel = null
        ReflectionHelpers.setStaticField(WikInfoFragment::class.java, "mBrand", null)
        val again = Robo.followed.recreate().get() as MainActivity
        assertTrue(Robo.idleUntil { Robo.texts(top(again)).contains("Бюджетный седан.") })
        assertEquals("Chevrolet, Cobalt", top(again).findViewById<TextView>(R.id.tv_title).text.toString())
        // Back from the specs returns to the model list, which loads again.
        again.onBackPressed()
        assertTrue(Robo.idleUntil { again.contentFragment is WikiModelFragment && Robo.texts(top(again)) == listOf("Chevrolet", "Cobalt", "Malibu") })
    }

    /**
     * A search that finds nothing shows the empty text; another category drops the search, so Back
     * then leaves the wiki. The chosen category is loaded again when the screen is rebuilt, and a
     * page that a stop cut off when it comes back.
     */
    @Test
    fun wikiEmptySearchAndCategoryChange() {
        val main = open(R.id.ll_wiki)
        assertTrue(Robo.idleUntil { brands(main).size == 20 })
        search(main, "нет такой")
        assertTrue(Robo.idleUntil { main.findViewById<View>(R.id.tv_empty_text).visibility == View.VISIBLE })
        assertEquals(View.GONE, main.findViewById<View>(R.id.recycler).visibility)

        // The second category clears the failed search and shows its own brands.
        main.findViewById<TabLayout>(R.id.tl_types).getTabAt(1)!!.select()
        assertTrue(Robo.idleUntil { brands(main) == listOf("Isuzu") })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.recycler).visibility)
        // The rebuilt screen keeps the second tab selected and loads its brands again.
        val again = Robo.followed.recreate().get() as MainActivity
        assertTrue(Robo.idleUntil { brands(again) == listOf("Isuzu") })
        assertEquals(1, again.findViewById<TabLayout>(R.id.tl_types).selectedTabPosition)
        // The switch back to the first tab is cut off mid-load. On return, the page must load in
        // full and its progress dialog must close.
        Robo.leaveWhileLoading(server) { again.findViewById<TabLayout>(R.id.tl_types).getTabAt(0)!!.select() }
        assertTrue(Robo.idleUntil { brands(again).size == 20 && !ShadowDialog.getLatestDialog().isShowing })
        // Because the category change dropped the search, Back leaves the wiki for the dashboard.
        again.onBackPressed()
        Robo.idleUntil(1) { false }
        assertTrue(again.contentFragment is DashboardFragment)
    }

    @Test
    fun j23FinesPaidAndUnpaidAndTheAddSheet() {
        val main = open(R.id.ll_fine)
        // One tab for each car number.
        assertEquals(listOf("01 W 616 XA", "01 065 LFA"), tabs(main.findViewById(R.id.tab_layout)))
        val unpaid = row(main, 0)
        assertEquals(listOf("Превышение скорости", "12.09.2018 12:35", "ул. Примерная, д.1", "955 840"), Robo.texts(unpaid))
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.ll_pay_fine).visibility)
        assertEquals(View.GONE, unpaid.findViewById<View>(R.id.ll_penalty_paid).visibility)
        val paid = row(main, 1)
        assertEquals("Неоплаченная парковка", paid.findViewById<TextView>(R.id.tv_title).text.toString())
        // A paid fine hides its pay button but keeps its space, and shows the paid badge instead.
        assertEquals(View.INVISIBLE, paid.findViewById<View>(R.id.ll_pay_fine).visibility)
        assertEquals(View.VISIBLE, paid.findViewById<View>(R.id.ll_penalty_paid).visibility)

        main.findViewById<View>(R.id.ll_add_car_fine).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog && sheet.isShowing)
        // The add sheet must contain at least one text field.
        assertTrue(find(sheet.window!!.decorView, EditText::class.java))
    }

    @Test
    fun j24ParkingFeeSessionsAndThePaySheet() {
        val main = open(R.id.ll_parking_fee)
        assertEquals(listOf("01 W 616 XA", "01 065 LFA"), tabs(main.findViewById(R.id.tab_layout)))
        assertEquals(listOf("Оплата парковки №345", "12.09.2018 12:10", "12.09.2018 12:35", "ул. Афрасиаб, д.21", "955 840"), Robo.texts(row(main, 0)))
        assertEquals("Оплата парковки №201", row(main, 1).findViewById<TextView>(R.id.tv_title).text.toString())

        main.findViewById<View>(R.id.ll_pay).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog && sheet.isShowing)
        assertTrue(Robo.texts(sheet.window!!.decorView).contains("Оплата парковки"))
    }

    @Test
    fun j25FirstStartShowsTheGuideWhoseLastPageOpensTheMainScreen() {
        val intro = Robo.launcher()
        intro.findViewById<View>(R.id.ll_start).performClick()
        // The guide pager appears only after start is tapped.
        assertTrue(Robo.idleUntil { intro.findViewById<View>(R.id.pager) != null })
        assertTrue(Api.firstRun)
        val pager = intro.findViewById<ViewPager>(R.id.pager)
        val next = intro.findViewById<View>(R.id.next_button)
        // One tab indicator for each of the 5 guide pages.
        assertEquals(5, intro.findViewById<TabLayout>(R.id.tabs).tabCount)
        val pages = (0 until 5).map { i ->
            pager.setCurrentItem(i, false)
            Robo.idleUntil(1) { false }
            // The next button shows only on the last page, index 4.
            assertEquals(if (i == 4) View.VISIBLE else View.INVISIBLE, next.visibility)
            // ViewPager also keeps neighbouring pages as children, so the page on screen is the
            // one whose left edge equals the scroll offset.
            val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
            Robo.texts(page).single()
        }
        // The guide shows intro5 before intro4.
        assertEquals(listOf(R.string.intro1, R.string.intro2, R.string.intro3, R.string.intro5, R.string.intro4).map { intro.getString(it) }, pages)

        // On the last page, next finishes the guide and starts the main screen.
        next.performClick()
        assertTrue(intro.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }

    /**
     * Depth-first search of the view tree for any view of [type].
     */
    private fun find(v: View, type: Class<out View>): Boolean =
        type.isInstance(v) || (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it), type) })
}
