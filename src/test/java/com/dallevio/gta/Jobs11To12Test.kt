/*
 * Drives MainActivity's ad form and my-ads list against a local BackendServer, signed in as the
 * seeded account before each test. Helpers find views by their exact shown text, climb to the
 * nearest clickable view or list row, send touches and answer the photo chooser. Each result is
 * checked on screen and again by reading the stored ad through App.api, where mine lists a
 * category's ads and stored fetches one. The post helper skips the screens: it fills
 * AddAdsInfoFragment's static form fields directly and runs CreatePostJob, so tests can seed ads
 * of their own.
 */
package com.dallevio.gta

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dallevio.gta.bean.CategoryDataType
import com.dallevio.gta.bean.post_ads.PostBrandList
import com.dallevio.gta.bean.post_ads.PostLineupList
import com.dallevio.gta.bean.post_ads.PostOptionItem
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.ads.AddAdsCategoryFragment
import com.dallevio.gta.ui.ads.AddAdsInfoFragment
import com.dallevio.gta.ui.ads.CreatePostJob
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** J11 posting an ad and J12 my ads, signed in as the seeded account, through the real screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class Jobs11To12Test {
    /**
     * One server serves the whole class, but restart replaces the instance in each test. Because
     * the var is reassigned, stopServer stops whichever instance is current.
     */
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * The controller is rebuilt in fresh from the launcher's intent. main and content are getters,
     * so they always follow the current controller.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * fl_content holds the screen being shown, and most text searches and id lookups are scoped to
     * it.
     */
    private val content get() = main.findViewById<ViewGroup>(R.id.fl_content)

    /**
     * The order matters. State is reset, the server is replaced and signed in, and only then does
     * the launcher run. The app therefore starts with Api already holding the account, and
     * MainActivity is built from the activity the launcher starts. defaultPrice is static and one
     * test sets it true, so it is cleared here.
     */
    @Before fun fresh() {
        Robo.fresh()
        AddAdsInfoFragment.defaultPrice = false
        restart()
        val intro = Robo.launcher()
        // Waits until the launcher has asked for its next activity; nextStartedActivity then takes
        // that intent for buildActivity.
        assertTrue(Robo.idleUntil { shadowOf(intro).peekNextStartedActivity() != null })
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup()
    }

    /** A new server from [data] on the same port, so App's base URL holds, and a real sign-in. */
    private fun restart(data: String = "stubs/backend/data.json") {
        // The port is taken from the old server's URL; for example, a URL ending ":43125/" gives
        // "43125/" after the last colon and 43125 once the slash is trimmed.
        val port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        server = BackendServer(port, data)
        // login takes multipart parts, so each field is wrapped as a form-data body.
        val t = { s: String -> RequestBody.create(MediaType.parse("multipart/form-data"), s) }
        // Register is stored before userInfo is fetched. As DatasourceApiTest shows, that store is
        // what gives Api its token and makes isAuth true.
        Api.register = App.api.login(username = t("+998901234567"), password = t("secret1"), fbToken = null).execute().body()
        Api.userInfo = App.api.userInfo().execute().body()
    }

    /**
     * Collects views depth-first with each parent before its children, so find returns the first
     * match in layout order.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Only a TextView whose whole text is equal and which isShown counts, so copies in hidden or
     * gone views are passed over.
     */
    private fun find(text: String, root: View) = views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /**
     * root is a lambda so that each poll reads it again; a dialog's decor view, for example,
     * exists only after the dialog opens.
     */
    private fun shown(text: String, root: () -> View = { content }) = Robo.idleUntil { find(text, root()) != null }

    /** Taps the text's nearest clickable view, as a finger would. */
    private fun click(text: String, root: () -> View = { content }) {
        assertTrue(text, shown(text, root))
        var v = find(text, root())!!
        // Climbs until it finds a view with a click listener, since the text itself is often a
        // plain label inside a clickable row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // The condition never holds, so this only idles, letting the work the click posted run
        // before the next step.
        Robo.idleUntil(1) { false }
    }

    private fun <T : View> view(id: Int): T = content.findViewById<T>(id)

    private fun text(id: Int) = content.findViewById<TextView?>(id)?.text?.toString()

    /** A touch on a picker field (MoldFragment.touchListener reacts on ACTION_UP). */
    private fun touch(id: Int) = touch(view<View>(id))

    /**
     * DOWN and UP at (1, 1) share one timestamp. The picker reacts on UP, so a DOWN alone would
     * open nothing.
     */
    private fun touch(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Robo.idleUntil(1) { false }
    }

    /**
     * Picker and confirmation dialogs are searched under the latest dialog's decor view, not under
     * content.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun drawer(id: Int) {
        // Drawer entries under fl_index are clicked directly, without opening the drawer first.
        main.findViewById<View>(R.id.fl_index).findViewById<View>(id).performClick()
        Robo.idleUntil(1) { false }
    }

    /** The row of my ads that shows [title]. */
    private fun row(title: String): View {
        assertTrue(title, shown(title))
        var v = find(title, content)!!
        // Stops once the parent is the RecyclerView, so the result is the item view that holds
        // iv_status, iv_edit_post, iv_delete and the rest.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /**
     * Returns null when the title is not shown. Otherwise it returns the drawable resource the
     * row's status icon was made from, which tests compare with ic_power_black and ic_power_red.
     */
    private fun power(title: String) = find(title, content)?.let { shadowOf(row(title).findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId }

    /**
     * A blank 1600 by 1200 RGB image encoded as PNG. The same bytes back both the chooser's
     * content URI and the temp files.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * The path is what the form's image fields hold, and the file is removed when the JVM exits.
     */
    private fun file() = File.createTempFile("photo", ".png").apply { writeBytes(png()); deleteOnExit() }.path

    /**
     * Taps a photo slot, and answers the chooser as Android does: the gallery covers the activity,
     * its result comes in while the activity is stopped, then the activity starts again.
     */
    private fun pickPhoto(slot: Int, n: Int) {
        view<ViewGroup>(R.id.ll_photos).getChildAt(slot).performClick()
        // The slot click must have started an activity for result. That activity wraps the real
        // request in EXTRA_INTENT, which must be a GET_CONTENT for images.
        val started = shadowOf(main).nextStartedActivityForResult
        val get = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", get.action to get.type)
        // n keeps each pick's URI distinct, so two picks register two separate streams.
        val uri = Uri.parse("content://media/external/images/media/$n")
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(png()))
        // The result arrives between stop and restart, as it would after the gallery covered the
        // screen, so the form must accept a photo while it is stopped.
        controller.pause().stop()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        controller.restart().resume()
        Robo.idleUntil(1) { false }
    }

    /** An ad of the signed-in user saved through CreatePostJob from the form state the screens leave. */
    private fun post(cat: String, brand: String, lineup: String, title: String, photos: Int = 0) {
        // Called first, as for a new ad, before the static form fields are set one by one.
        AddAdsInfoFragment.newInstance(null)
        AddAdsInfoFragment.postBrand = PostBrandList(brand, "", "")
        AddAdsInfoFragment.postLineup = PostLineupList(lineup, "")
        AddAdsInfoFragment.postType = CategoryDataType("used", "С пробегом")
        AddAdsInfoFragment.postOption["s1"] = PostOptionItem("101", "Седан")
        AddAdsInfoFragment.postOption["c5_141"] = PostOptionItem("141", "Кондиционер")
        AddAdsInfoFragment.basecurrency = false
        // photos counts the main image. For example, 3 gives a main image and two others, while 0
        // or 1 adds no others because repeat with a count of 0 or less runs nothing.
        if (photos > 0) AddAdsInfoFragment.mainImage = file()
        repeat(photos - 1) { AddAdsInfoFragment.otherImage.add(file()) }
        // execute runs the job in the test's thread. The fifth and sixth arguments end up as the
        // stored km and price, as the update in
        // createPostJobSendsTheFormStateAndAnUpdateUploadsOnlyNewPhotos shows.
        CreatePostJob(title, "Описание", "", "", "45000", "25000", cat).execute()
    }

    /**
     * The first page of the signed-in user's ads in cat. Tests read [0] as the ad they just
     * posted, so the newest ad comes first.
     */
    private fun mine(cat: String) = App.api.postInfo(cat_id = cat, page = "1").execute().body()!!.data!!

    private fun stored(id: String) = App.api.postShow(id = id).execute().body()!!.data

    @Test
    fun j11PostsAnAdThatShowsInMyAdsAndItsCategory() {
        camryOptions()
        assertTrue(shown("Люк"))
        (find("Люк", content)!!.parent as View).findViewById<View>(R.id.check_box).performClick()
        // Back from the options screen returns to the form. Its count now includes the ticked box:
        // seven presets plus Люк make 8.
        content.findViewById<View>(R.id.iv_backstack).performClick()
        Robo.idleUntil(1) { false }
        assertEquals("8", text(R.id.tv_option_count))
        touch(R.id.et_ads_type)
        // The ad type picker is a dialog, so the tap is searched under the dialog's decor view.
        click("С пробегом") { dialog() }
        assertEquals("С пробегом", text(R.id.et_ads_type))
        view<EditText>(R.id.et_post_title).setText("Toyota Camry, 2020")
        view<EditText>(R.id.et_post_desc).setText("Без ДТП")
        view<EditText>(R.id.et_post_milleage).setText("45000")
        view<EditText>(R.id.et_post_price).setText("25000")
        // The fields group thousands with a space as they are set, so 45000 shows as 45 000.
        assertEquals("45 000" to "25 000", text(R.id.et_post_milleage) to text(R.id.et_post_price))
        // Tapping the sum chip switches to у.е., which shows cv_ye; the stored currency is then
        // usd.
        view<View>(R.id.cv_uzs).performClick()
        assertTrue(view<View>(R.id.cv_ye).isShown)
        pickPhoto(0, 1)
        pickPhoto(1, 2)
        // Two picks fill two slots and leave one empty slot for the next photo, so there are three
        // children.
        assertEquals(3, view<ViewGroup>(R.id.ll_photos).childCount)
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(shown("Toyota Camry, 2020"))
        assertTrue(shown("25 000 у.е."))
        // mine("1")[0] is the ad just posted, and stored reads its full record back from the
        // server.
        val ad = stored(mine("1")[0].id)
        assertEquals(listOf("2", "5", "used", "45000", "usd"), listOf(ad.brand_id, ad.lineup_id, ad.type, ad.km, ad.currency))
        // Presets the test left alone are stored together with Люк, so these 8 ids match the count
        // of 8 shown on the form.
        assertEquals(setOf("101", "112", "121", "141", "142", "143", "151", "152"), ad.options!!.toSet())
        // One of the two photos became the main image, leaving one other image.
        assertEquals(1, ad.otherImages!!.size)
        drawer(R.id.ll_homepage)
        assertTrue(shown("Toyota Camry, 2020"))
    }

    @Test
    fun createPostAsksForAMissingSubCategoryBrandOrModelAndSendsASpecialCategorysFields() {
        drawer(R.id.ll_post_ads)
        // the brands that come while the app is away are there on return
        Robo.leaveWhileLoading(server, controller) { click("Спецтехника") }
        // The brand field must appear from brands that arrived while the activity was away. No
        // progress dialog may be left behind by that request.
        assertTrue(Robo.idleUntil { view<View>(R.id.et_brand).isShown } && Robo.noProgress())
        // The warranty row is hidden for this category; it shows for parts below.
        assertEquals(View.GONE, view<View>(R.id.ll_warranty).visibility)
        // Posting without a sub-category marks that field and shows a toast, and nothing is sent.
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(view<View>(R.id.tv_sub_category_error).isShown)
        assertEquals("Заполните обязательное поле", ShadowToast.getTextOfLatestToast())
        touch(R.id.et_sub_category)
        // three levels down, back goes up one level at a time; a level that comes while the app
        // is away is there on return
        click("Экскаваторы")
        Robo.leaveWhileLoading(server, controller) { click("Гусеничные") }
        assertTrue(shown("Мини-экскаваторы") && Robo.noProgress())
        click("Мини-экскаваторы")
        assertTrue(shown("До 3 тонн"))
        // Three back presses walk up from the third level, one title at a time, to the picker's
        // top.
        for (title in listOf("Гусеничные", "Экскаваторы", "Подача объявления")) {
            view<View>(R.id.iv_backstack).performClick()
            assertEquals(title, text(R.id.tv_title))
        }
        // From the top level a two-level path picks Фронтальные. That fills the sub-category field
        // and brings up the brand field.
        click("Погрузчики")
        click("Фронтальные")
        assertTrue(Robo.idleUntil { text(R.id.et_sub_category) == "Фронтальные" && view<View>(R.id.et_brand).isShown })
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(view<View>(R.id.tv_brand_error).isShown)
        touch(R.id.et_brand)
        click("JCB")
        assertTrue(Robo.idleUntil { view<View>(R.id.et_models).isShown })
        // Each missing field is reported in turn. Because none of these posts reached the server,
        // the user still has no ads in category 2.
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(view<View>(R.id.tv_models_error).isShown)
        assertTrue(mine("2").isEmpty())

        // Back returns to the category list so that a parts category can be tried.
        main.onBackPressed()
        click("Запчасти")
        assertTrue(Robo.idleUntil { view<View>(R.id.ll_warranty).isShown && view<View>(R.id.ll_delivery).isShown })
        // Mileage is hidden for parts, and the brand is hidden for this sub-category below.
        assertEquals(View.GONE, view<View>(R.id.et_post_milleage).visibility)
        touch(R.id.et_sub_category)
        click("Двигатель")
        assertTrue(Robo.idleUntil { text(R.id.et_sub_category) == "Двигатель" })
        assertEquals(View.GONE, view<View>(R.id.et_brand).visibility)
        touch(R.id.et_ads_type)
        click("Б/у") { dialog() }
        view<EditText>(R.id.et_post_title).setText("Двигатель 1.5")
        view<EditText>(R.id.et_warranty).setText("6 месяцев")
        view<EditText>(R.id.et_delivery).setText("Самовывоз")
        // The default-price box hides the price row, so the stored price is empty.
        view<View>(R.id.cb_price_def).performClick()
        assertEquals(View.GONE, view<View>(R.id.ll_post_price).visibility)
        view<View>(R.id.ll_post_ads).performClick()
        // The post is asynchronous, so the server is polled. A count of 2 is the seeded parts ad
        // plus the new one.
        assertTrue(Robo.idleUntil { mine("3").size == 2 })
        val ad = stored(mine("3")[0].id)
        // category_id is the picked sub-category, not category 3. Warranty and delivery are stored
        // as Russian translations.
        assertEquals(listOf("31", "used", "", "6 месяцев", "Самовывоз"),
            listOf(ad.category_id, ad.type, ad.price, ad.translations!!.warranty["ru"], ad.translations!!.delivery["ru"]))
    }

    @Test
    fun createPostJobSendsTheFormStateAndAnUpdateUploadsOnlyNewPhotos() {
        AddAdsInfoFragment.newInstance(null)
        AddAdsInfoFragment.postBrand = PostBrandList("2", "Toyota", "")
        AddAdsInfoFragment.postLineup = PostLineupList("5", "Camry")
        AddAdsInfoFragment.postOption["s1"] = PostOptionItem("101", "Седан")
        AddAdsInfoFragment.postOption["s3"] = PostOptionItem("121", "Бензин")
        AddAdsInfoFragment.postOption["c5_141"] = PostOptionItem("141", "Кондиционер")
        AddAdsInfoFragment.postOption["c6_152"] = PostOptionItem("152", "Подушки безопасности")
        AddAdsInfoFragment.basecurrency = false
        // With defaultPrice true, the stored price is empty even though basecurrency is false.
        AddAdsInfoFragment.defaultPrice = true
        AddAdsInfoFragment.mainImage = file()
        AddAdsInfoFragment.otherImage.addAll(listOf(file(), file()))
        // No type is set and km and price are empty, so all three are stored empty.
        CreatePostJob("Toyota Camry", "Описание", "", "", "", "", "1").execute()
        val ad = stored(mine("1")[0].id)
        assertEquals(setOf("101", "121", "141", "152"), ad.options!!.toSet())
        assertEquals(listOf("2", "5", "", "usd", "", ""), listOf(ad.brand_id, ad.lineup_id, ad.type, ad.currency, ad.price, ad.km))
        // The main photo is stored as a path and the two extra files as otherImages.
        assertTrue(ad.mainImage.isNotEmpty())
        assertEquals(2, ad.otherImages!!.size)

        // the edit form holds stored photos as URLs: an update sends only the new file
        AddAdsInfoFragment.edtPostId = ad.id
        AddAdsInfoFragment.mainImage = "http://photos.example" + ad.mainImage
        AddAdsInfoFragment.otherImage.clear()
        AddAdsInfoFragment.otherImage.addAll(ad.otherImages!!.map { "http://photos.example" + it.img } + file())
        AddAdsInfoFragment.defaultPrice = false
        AddAdsInfoFragment.basecurrency = true
        CreatePostJob("Toyota Camry", "Описание", "", "", "30000", "300000000", "1").execute()
        val upd = stored(ad.id)
        // The main image path is unchanged because no new main file was sent. basecurrency true
        // stores uzs, and km and price take the fifth and sixth arguments.
        assertEquals(listOf(ad.mainImage, "300000000", "30000", "uzs"), listOf(upd.mainImage, upd.price, upd.km, upd.currency))
        // Two kept photos plus one new one make 3. The kept ones come first and keep their order.
        assertEquals(3, upd.otherImages!!.size)
        assertEquals(ad.otherImages!!.map { it.img }, upd.otherImages!!.take(2).map { it.img })
    }

    @Test
    fun j12MyAdsByCategorySwitchBoostAndDelete() {
        drawer(R.id.ll_my_request)
        assertTrue(shown("Chevrolet Cobalt, 2019") && shown("Hyundai Tucson, 2018"))
        val tabs = view<TabLayout>(R.id.tab_layout)
        // The tabs name the categories of the user's ads, in this order.
        assertEquals(listOf("Легковые автомобили", "Спецтехника", "Запчасти"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The parts tab replaces the list with that category's ads only.
        tabs.getTabAt(2)!!.view.performClick()
        assertTrue(shown("Зимние шины R16, комплект"))
        assertNull(find("Chevrolet Cobalt, 2019", content))
        tabs.getTabAt(0)!!.view.performClick()

        // The black icon marks an ad that is off. Turning it on must give the red icon and status
        // "1" on the server.
        assertTrue(Robo.idleUntil { power("Hyundai Tucson, 2018") == R.drawable.ic_power_black })
        row("Hyundai Tucson, 2018").findViewById<View>(R.id.iv_status).performClick()
        assertTrue(shown("Включить объявление") { dialog() })
        // left while the switch is on its way: back on screen it is done, with no dialog left
        Robo.leaveWhileLoading(server, controller) { click("Да, включить") { dialog() } }
        assertTrue(Robo.idleUntil { power("Hyundai Tucson, 2018") == R.drawable.ic_power_red && Robo.noProgress() })
        // Status is read from the server, so this checks the switch was sent and not only drawn.
        assertEquals("1", stored("5").status)

        // The advertise row opens the paid options. The colour highlight charges its price, so the
        // balance is what was left after the 20,000 charge.
        row("Chevrolet Cobalt, 2019").findViewById<View>(R.id.ll_advertise).performClick()
        click("Выделение цветом: 7 дн. за 20,000 сум") { dialog() }
        assertTrue(Robo.idleUntil { Api.userInfo?.balance == "480000" })
        assertEquals("1", stored("2").colored_offer)
        // the drawer as a swipe leaves it (Robolectric draws no frames to animate it)
        main.drawerLayout!!.openDrawer(GravityCompat.START, false)
        // The drawer header shows the new balance grouped with spaces and the currency.
        assertTrue(shown("480 000 сум") { main.findViewById(R.id.fl_index) })
        main.drawerLayout!!.closeDrawers()

        // Deleting asks first. Once confirmed, the row goes while the other ad stays, and the
        // server no longer lists ad 2.
        row("Chevrolet Cobalt, 2019").findViewById<View>(R.id.iv_delete).performClick()
        assertTrue(shown("Удалить объявление") { dialog() })
        click("Да, удалить") { dialog() }
        assertTrue(Robo.idleUntil { find("Chevrolet Cobalt, 2019", content) == null && find("Hyundai Tucson, 2018", content) != null })
        assertTrue(mine("1").none { it.id == "2" })
    }

    @Test
    fun j12EditFillsTheFormFromTheStoredAdDeletesAStoredPhotoAndUpdates() {
        // With 3 photos the ad has a main image and two others. The edit form shows them in three
        // slots plus an empty one, four in all.
        post("1", "2", "5", "Toyota Camry, 2020", photos = 3)
        drawer(R.id.ll_my_request)
        row("Toyota Camry, 2020").findViewById<View>(R.id.iv_edit_post).performClick()
        assertTrue(Robo.idleUntil { text(R.id.et_post_title) == "Toyota Camry, 2020" && text(R.id.et_brand) == "Toyota" })
        // The option count of 2 is the two options post sets. In edit mode the submit button reads
        // Сохранить изменения.
        assertEquals(listOf("Camry", "С пробегом", "45 000", "25 000", "2", "Сохранить изменения"),
            listOf(R.id.et_models, R.id.et_ads_type, R.id.et_post_milleage, R.id.et_post_price, R.id.tv_option_count, R.id.tv_post_ads).map { text(it) })
        assertTrue(view<View>(R.id.cv_ye).isShown)
        assertEquals(4, view<ViewGroup>(R.id.ll_photos).childCount)
        // Slot 1 is the first of the two other photos; removing it asks for confirmation.
        view<ViewGroup>(R.id.ll_photos).getChildAt(1).findViewById<View>(R.id.cv_remove_image).performClick()
        assertTrue(shown("Удалить фото") { dialog() })
        click("Да, удалить") { dialog() }
        assertTrue(Robo.idleUntil { view<ViewGroup>(R.id.ll_photos).childCount == 3 })
        view<EditText>(R.id.et_post_title).setText("Toyota Camry, 2020, торг")
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(shown("Toyota Camry, 2020, торг"))
        val ad = stored(mine("1")[0].id)
        // One of the two other photos was deleted, so one remains after the update.
        assertEquals(1, ad.otherImages!!.size)
        // The update keeps exactly the two options the ad was posted with, with no presets added.
        assertEquals(setOf("101", "141"), ad.options!!.toSet())
        assertEquals(listOf("2", "5", "used", "45000", "25000", "usd"), listOf(ad.brand_id, ad.lineup_id, ad.type, ad.km, ad.price, ad.currency))
    }

    @Test
    fun myAdsTabsLoadTheirOwnCategoryAndTheNextPage() {
        // a service category ahead of the others, and 21 ads of one category: two pages
        val data = JsonParser.parseString(File("stubs/backend/data.json").readText()).asJsonObject
        val cats = data.getAsJsonArray("categories")
        // The new order is categories 3, 0, 1 and 2, which puts the fourth seeded category ahead
        // of the others.
        data.add("categories", JsonArray().apply { add(cats[3]); (0..2).forEach { add(cats[it]) } })
        // The reordered seed is written to a file so restart can load it on the same port.
        File("target/service-first.json").writeText(data.toString())
        restart("target/service-first.json")
        // 21 ads, numbered 0 to 20, need two pages of 20.
        repeat(21) { post("21", "6", "13", "Экскаватор №$it") }
        drawer(R.id.ll_my_request)
        assertTrue(shown("Chevrolet Cobalt, 2019"))
        // The second tab must show the excavators' category even though the category order has
        // changed.
        view<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        assertTrue(shown("Экскаватор №20"))
        val list = view<RecyclerView>(R.id.recycler)
        // Scrolling to the 20th row loads the next page, which brings the count to 21.
        list.scrollToPosition(19)
        assertTrue(Robo.idleUntil { list.adapter!!.itemCount == 21 })
    }

    /** A new ad's form for Toyota Camry with its presets, then the options screen. */
    private fun camryOptions() {
        // The presets come with the model, so the count of 7 appears before the options screen
        // opens.
        drawer(R.id.ll_post_ads)
        click("Легковые автомобили")
        assertTrue(Robo.idleUntil { view<View>(R.id.et_brand).isShown })
        // The sub-category field is hidden for cars, and the brand field is the first to fill.
        assertEquals(View.GONE, view<View>(R.id.et_sub_category).visibility)
        touch(R.id.et_brand)
        click("Toyota")
        assertTrue(Robo.idleUntil { view<View>(R.id.et_models).isShown })
        touch(R.id.et_models)
        click("Camry")
        // Camry's lineup options: body, gearbox, fuel and four checkboxes
        assertTrue(Robo.idleUntil { text(R.id.tv_option_count) == "7" })
        touch(R.id.et_options)
        assertTrue(shown("Седан"))
    }

    /**
     * The ids of every chosen option, whatever slot or checkbox key it sits under.
     */
    private fun chosen() = AddAdsInfoFragment.postOption.values.map { it.id }.toSet()

    @Test
    fun anotherModelsOptionsShowItsOwnPresets() {
        camryOptions()
        content.findViewById<View>(R.id.iv_backstack).performClick()
        Robo.idleUntil(1) { false }
        touch(R.id.et_models)
        click("RAV4")
        // Choosing RAV4 replaces the model, and its own presets give a count of 5.
        assertTrue(Robo.idleUntil { text(R.id.et_models) == "RAV4" && text(R.id.tv_option_count) == "5" })
        // left by back before its options come, the screen gets no result
        Robo.holding(server) {
            touch(R.id.et_options)
            main.onBackPressed()
        }
        Robo.idleUntil(1) { false }
        touch(R.id.et_options)
        assertTrue(shown("Кроссовер"))
        // The options show RAV4's five presets, matching the count of 5.
        assertEquals(setOf("104", "112", "121", "141", "151"), chosen())
    }

    @Test
    fun presetsLeaveWhatTheUserOrTheEditedAdChose() {
        camryOptions()
        // Touching the body option opens its choice dialog.
        touch(find("Седан", content)!!)
        click("Универсал") { dialog() }
        (find("Подогрев сидений", content)!!.parent as View).findViewById<View>(R.id.check_box).performClick()
        content.findViewById<View>(R.id.iv_backstack).performClick()
        Robo.idleUntil(1) { false }
        touch(R.id.et_options)
        assertTrue(shown("Универсал"))
        // Seven presets become six. Swapping the body keeps the count, and the checkbox click
        // removes a preset, so presets are not applied again on return.
        assertEquals(setOf("103", "112", "121", "141", "151", "152"), chosen())

        // an edited ad's stored fuel stays when only its options are opened
        AddAdsInfoFragment.newInstance(null)
        AddAdsInfoFragment.postBrand = PostBrandList("2", "", "")
        AddAdsInfoFragment.postLineup = PostLineupList("5", "")
        AddAdsInfoFragment.postOption["s3"] = PostOptionItem("122", "Газ/бензин")
        // An ad whose stored fuel, 122, differs from Camry's preset 121.
        CreatePostJob("Toyota Camry, газ", "Описание", "", "", "45000", "25000", "1").execute()
        drawer(R.id.ll_my_request)
        row("Toyota Camry, газ").findViewById<View>(R.id.iv_edit_post).performClick()
        assertTrue(Robo.idleUntil { text(R.id.et_models) == "Camry" })
        touch(R.id.et_options)
        assertTrue(shown("Газ/бензин"))
        // Opening the options keeps the ad's fuel of 122 instead of putting the preset back.
        assertEquals("122", AddAdsInfoFragment.postOption["s3"]!!.id)
    }

    @Test
    fun removingAStoredMainPhotoClearsItsSlotAndANewPickReplacesIt() {
        // Two photos are a main image and one other, so the edit form has three slots.
        post("1", "2", "5", "Toyota Camry, 2020", photos = 2)
        val before = stored(mine("1")[0].id).mainImage
        drawer(R.id.ll_my_request)
        row("Toyota Camry, 2020").findViewById<View>(R.id.iv_edit_post).performClick()
        assertTrue(Robo.idleUntil { view<ViewGroup>(R.id.ll_photos).childCount == 3 })
        view<ViewGroup>(R.id.ll_photos).getChildAt(0).findViewById<View>(R.id.cv_remove_image).performClick()
        click("Да, удалить") { dialog() }
        // Removing the stored main photo clears mainImage and hides the slot's remove button until
        // a new photo is picked.
        assertEquals("", AddAdsInfoFragment.mainImage)
        assertEquals(View.GONE, view<ViewGroup>(R.id.ll_photos).getChildAt(0).findViewById<View>(R.id.cv_remove_image).visibility)
        pickPhoto(0, 9)
        view<View>(R.id.ll_post_ads).performClick()
        // The server is polled until a new main image path replaces the old one.
        assertTrue(Robo.idleUntil { stored(mine("1")[0].id).mainImage != before })
    }

    @Test
    fun editingAnAdOfASecondLevelSubCategory() {
        post("222", "8", "16", "JCB 3CX, 2019")
        val id = mine("2")[0].id
        // data is static, so levels that earlier steps or tests loaded are dropped here.
        AddAdsCategoryFragment.data.clear()
        drawer(R.id.ll_my_request)
        view<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        row("JCB 3CX, 2019").findViewById<View>(R.id.iv_edit_post).performClick()
        assertTrue(Robo.idleUntil { text(R.id.et_post_title) == "JCB 3CX, 2019" })
        assertEquals(listOf("Экскаваторы-погрузчики", "JCB", "3CX"), listOf(R.id.et_sub_category, R.id.et_brand, R.id.et_models).map { text(it) })
        // A new process has no level cached: the picker shows the one the edit form fetched.
        touch(R.id.et_sub_category)
        // The picker's title followed by its non-empty row texts.
        val picker = { listOf(text(R.id.tv_title)) + Robo.texts(view(R.id.recycler)).filter { it.isNotEmpty() } }
        // The picker opens on the parent level of the ad's sub-category, not at the top.
        assertEquals(listOf("Погрузчики", "Фронтальные", "Экскаваторы-погрузчики"), picker())
        view<View>(R.id.iv_backstack).performClick()
        Robo.idleUntil(1) { false }
        // One step back shows the top level, where Погрузчики sits beside Экскаваторы.
        assertEquals(listOf("Подача объявления", "Экскаваторы", "Погрузчики"), picker())
        view<View>(R.id.iv_backstack).performClick()
        // the form drops the brand when its sub-category picker opens: they are picked again
        assertTrue(Robo.idleUntil { view<View>(R.id.et_brand).isShown })
        touch(R.id.et_brand)
        click("JCB")
        assertTrue(Robo.idleUntil { view<View>(R.id.et_models).isShown })
        touch(R.id.et_models)
        click("3CX")
        view<EditText>(R.id.et_post_title).setText("JCB 3CX, 2019, торг")
        view<View>(R.id.ll_post_ads).performClick()
        assertTrue(Robo.idleUntil { stored(id).translations!!.name["ru"] == "JCB 3CX, 2019, торг" })
        // The update keeps the ad's sub-category 222.
        assertEquals("222", stored(id).category_id)
    }
}
