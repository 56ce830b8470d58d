/*
 * Drives the app with Robolectric against a local BackendServer through start-up preload, sign-up,
 * login and password reset, language switching and the navigation drawer. The companion starts one
 * server for the class and keeps its port. Before each test, fresh() resets app state, replaces
 * the server with a newly seeded one on that same port, and copies System.out into log so that
 * sms() and the request checks can read what the server printed. The helpers take the Intents one
 * activity started and build the next activity from them, so each test walks the app screen by
 * screen. restore() puts the real System.out back after each test.
 */
package com.dallevio.gta

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.*
import com.dallevio.gta.ui.ads.AddAdsFragment
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** J1–J4: start-up and preload, sign-up/login/reset, language, the drawer. */
@RunWith(RobolectricTestRunner::class)
class Jobs1To4Test {
    companion object {
        private lateinit var server: BackendServer
        private var port = 0
        @BeforeClass @JvmStatic fun startServer() {
            server = Robo.startServer()
            // The port is the text after the last colon of the URL with trailing slashes removed,
            // so a URL ending ":8123/" gives 8123. serve() reuses this port, so a rebuilt server
            // answers at the address the class started with.
            port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        }
        /**
         * Stops whichever server is current, because serve() reassigns the field in every test.
         */
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /** What the server prints: the requests it answers and the SMS it would send. */
    private val log = ByteArrayOutputStream()
    /**
     * The real stdout, captured before fresh() swaps it. The tee still echoes to it, and restore()
     * puts it back.
     */
    private val out = System.out

    @Before fun fresh() {
        Robo.fresh()
        // This static flag lives on between tests in the same JVM, so it is cleared before each
        // test.
        IntroActivity.OPEN_REGISTER = false
        // This runs after Robo.fresh(). On the first test it stops the server that startServer()
        // created.
        serve()
        // Every byte written to System.out goes both to log and to the real stdout. Autoflush is
        // on and the encoding is UTF-8, so the Cyrillic the server prints decodes back through
        // log.toString("UTF-8").
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) { log.write(b); out.write(b) }
        }, true, "UTF-8"))
    }

    @After fun restore() = System.setOut(out)

    /** A new server on the same port, so each test starts from the seeded state. */
    private fun serve(data: String = "stubs/backend/data.json") {
        // Stopped first so the port is free for the new server.
        server.stop()
        server = BackendServer(port, data)
    }

    /**
     * Takes every password line the server printed and returns the digits of the last one, so
     * after several SMS the newest password wins. If no SMS was printed, last() throws.
     */
    private fun sms(): String = Regex("Ваш пароль: (\\d+)").findAll(log.toString("UTF-8")).last().groupValues[1]

    private fun texts(a: Activity) = Robo.texts(a.window.decorView)

    /** The next activity started that [ok] accepts (one queue for the app; MainActivity first asks for permissions). */
    private fun next(a: Activity, ok: (Intent) -> Boolean): Intent? {
        // nextStartedActivity pops from the queue, so each Intent that [ok] rejects is dropped for
        // good. The method returns null once the queue is empty.
        var i = shadowOf(a).nextStartedActivity
        while (i != null && !ok(i)) i = shadowOf(a).nextStartedActivity
        return i
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Runs pending main-thread work so that startActivity calls are recorded before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test if no Intent for [type] was started. setup() takes the new
        // activity to the resumed state.
        return Robolectric.buildActivity(type, next(from) { it.component?.className == type.name }!!).setup().get()
    }

    private fun drawer(main: MainActivity) = Robo.texts(main.findViewById(R.id.fl_index))

    /** The toolbar's menu icon, or a swipe where there is none; drawing the window runs the slide, as frames do. */
    private fun openDrawer(main: MainActivity) {
        // The elvis only falls back when iv_menu is missing from the layout, because
        // performClick() returns a non-null Boolean.
        main.findViewById<View>(R.id.iv_menu)?.performClick() ?: main.drawerLayout!!.openDrawer(GravityCompat.START)
        // The bitmap only gives draw() a surface. Each draw pass advances the drawer's slide, and
        // the loop keeps drawing until the drawer reports open.
        val canvas = Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888))
        assertTrue(Robo.idleUntil { main.window.decorView.draw(canvas); main.drawerLayout!!.isDrawerOpen(GravityCompat.START) })
    }

    /** From the launcher: a guest's first run taps start and skips the guide, a signed-in run starts by itself. */
    private fun main(): MainActivity = Robo.toMain()

    /** Signed in from a real login answer. */
    private fun signIn(phone: String = "+998901234567", password: String = "secret1") {
        // Wraps a string as a multipart/form-data body, the form the login call takes.
        val part = { s: String -> okhttp3.RequestBody.create(MediaType.parse("multipart/form-data"), s) }
        // Login and userInfo are called directly, not through the UI. Their answers are stored on
        // Api, so the next activity starts signed in.
        Api.register = App.api.login(username = part(phone), password = part(password), fbToken = null).execute().body()
        Api.userInfo = App.api.userInfo().execute().body()
    }

    private fun signInScreen(from: Activity): IntroActivity {
        val intro = follow(from, IntroActivity::class.java)
        // Opened from the drawer or a gated row, IntroActivity shows the sign-in fragment first.
        assertTrue(intro.getContentFragment() is IntroSignInFragment)
        return intro
    }

    private fun submit(intro: Activity, phone: String, name: String? = null, password: String? = null) {
        intro.findViewById<EditText>(R.id.et_username).setText(phone)
        name?.let { intro.findViewById<EditText>(R.id.et_name).setText(it) }
        password?.let { intro.findViewById<EditText>(R.id.et_password).setText(it) }
        // Cleared so an earlier toast is not read as this submit's answer.
        ShadowToast.reset()
        intro.findViewById<View>(R.id.btn_submit).performClick()
        // Done when the server's answer shows as a toast or when the screen finishes after a
        // successful login.
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() != null || intro.isFinishing })
    }

    private fun alert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun content(main: MainActivity): Fragment? {
        // The condition is never true, so idleUntil runs out its bound of 1 and lets pending
        // fragment transactions settle before the content fragment is read.
        Robo.idleUntil(1) { false }
        return main.contentFragment
    }

    // ---- J1

    @Test
    fun laterRunPreloadsThePageTheDashboardShows() {
        // The first category has sub-categories: its own page is the one the dashboard opens on.
        val db = JsonParser.parseString(File("stubs/backend/data.json").readText()).asJsonObject
        // Moving the first category to the end makes the former second category the first one.
        val cats = db.getAsJsonArray("categories")
        cats.add(cats.remove(0))
        // Written under target/, so the seeded stub file stays unchanged for the other tests.
        val data = File("target/data-subcats-first.json").apply { writeText(db.toString()) }
        serve(data.path)
        // A first run makes the launcher run the preload before going to the main screen.
        Api.firstRun = true
        val intro = Robo.launcher()
        assertTrue(Robo.idleUntil { intro.isFinishing })
        // With the server gone, the dashboard can only show what the preload cached.
        server.stop() // from here the dashboard has only what the preload kept
        val main = follow(intro, MainActivity::class.java)
        assertTrue(Robo.idleUntil(3) {
            (main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)?.adapter as? com.dallevio.gta.ui.dashboard.announce.DashboardAnnounceAdapter)
                ?.items?.any { it.title == "Экскаватор CAT 320D" } == true
        })
        assertTrue(texts(main).contains("Спецтехника"))
    }

    @Test
    fun failedPreloadOffersRetryAndTheStartButton() {
        // Without a server the preload fails, which should raise the retry dialog.
        server.stop()
        Api.firstRun = true
        val intro = Robo.launcher()
        assertTrue(Robo.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.ll_start).visibility)
        assertFalse(intro.isFinishing)
        // The server is back before Retry is pressed, so the retry succeeds.
        serve()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Robo.idleUntil { intro.isFinishing })
        assertNotNull(next(intro) { it.component?.className == MainActivity::class.java.name })
        // The preload stores the dashboard's first page under this key.
        assertTrue(DashboardFragment.cacheResult.containsKey("announces:1::1"))
    }

    // ---- J2

    @Test
    fun guestSignsUpFromTheDrawerAndLogsIn() {
        val main = main()
        openDrawer(main)
        main.findViewById<View>(R.id.ll_user_info_content).performClick()
        val intro = signInScreen(main)
        // Switches the sign-in screen to its register form.
        intro.findViewById<View>(R.id.tv_to_register).performClick()
        submit(intro, "998935550011", name = "Нодира")
        assertEquals("Пароль отправлен по SMS", ShadowToast.getTextOfLatestToast())
        // Registration only sends a password by SMS, so the login uses the password from the
        // printed SMS.
        submit(intro, "998935550011", password = sms())
        assertTrue(Api.isAuth)
        assertEquals("Нодира", Api.userInfo?.name)
        val signedIn = follow(intro, MainActivity::class.java)
        // Lets the drawer fill from userInfo before it is read.
        Robo.idleUntil(1) { false }
        assertTrue(drawer(signedIn).containsAll(listOf("Нодира", "ID:" + Api.userInfo!!.id, "0 сум")))
    }

    @Test
    fun resetAndWrongPasswordShowTheServersMessage() {
        val main = main()
        // As a guest, Favorites shows a not-signed-in alert, and its positive button leads to
        // sign-in.
        main.findViewById<View>(R.id.ll_favorite).performClick()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val intro = signInScreen(main)
        // A formatted phone number with an empty password is rejected on the device with the
        // required_field toast.
        submit(intro, "+998 (90) 123-45-67", password = "")
        assertEquals(intro.getString(R.string.required_field), ShadowToast.getTextOfLatestToast())
        intro.findViewById<View>(R.id.tv_to_register).performClick()
        // The seeded account already uses this number, so registration fails with the server's
        // message.
        submit(intro, "+998901234567", name = "Алишер")
        assertEquals("Этот номер уже зарегистрирован", ShadowToast.getTextOfLatestToast())
        intro.findViewById<View>(R.id.tv_to_reset).performClick()
        submit(intro, "+998901234567")
        assertEquals("Новый пароль отправлен по SMS", ShadowToast.getTextOfLatestToast())
        // After the reset, the old password no longer works.
        submit(intro, "+998901234567", password = "secret1")
        assertEquals("Неверный номер или пароль", ShadowToast.getTextOfLatestToast())
        assertFalse(Api.isAuth)
        // The reset password from the SMS logs in as the seeded user, whose id is "1".
        submit(intro, "+998901234567", password = sms())
        assertEquals("1", Api.userInfo?.id)
        assertTrue(intro.isFinishing)
    }

    // ---- J3

    @Test
    fun languageRestartsTheAppInTheChosenLanguage() {
        var main = main()
        // the dialog's position, and the home row's text in that language
        for ((i, home) in listOf(1 to "Бош саҳифага", 2 to "Bosh sahifaga", 0 to "На главную")) {
            val code = listOf(Api.LANGUAGE_RU, Api.LANGUAGE_UZ, Api.LANGUAGE_OZ)[i]
            val script = listOf("", "Cyrl", "Latn")[i]
            main.findViewById<View>(R.id.ll_language).performClick()
            val list = alert().listView
            // If the list has not laid out its children, the list itself is passed as the clicked
            // view.
            list.performItemClick(list.getChildAt(i) ?: list, i, i.toLong())
            val name = listOf("Русский", "Узбекча", "O'zbekcha")[i]
            assertEquals(name, main.findViewById<TextView>(R.id.tv_lang_title).text.toString())
            assertEquals(code, Api.language)
            // A language change schedules the restart through AlarmManager. The test reads the
            // Intent saved in that PendingIntent and starts it by hand.
            val alarm = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
            val restart = shadowOf(alarm!!.operation).savedIntent
            assertTrue(restart.getBooleanExtra(IntroActivity.CHANGE_LANG, false))
            val intro = Robolectric.buildActivity(IntroActivity::class.java, restart).setup().get()
            // Russian has no script, and the two Uzbek choices are Cyrillic and Latin.
            assertEquals(script, intro.resources.configuration.locales[0].script)
            assertTrue(Robo.idleUntil { intro.isFinishing })
            // Cleared so that only requests made after the restart are searched.
            log.reset()
            main = follow(intro, MainActivity::class.java)
            // Requests carry the language code in their path.
            assertTrue(Robo.idleUntil { log.toString("UTF-8").contains("GET /$code/category/announcements/") })
            assertEquals(name, main.findViewById<TextView>(R.id.tv_lang_title).text.toString())
            assertTrue(drawer(main).contains(home))
        }
    }

    // ---- J4

    @Test
    fun guestDrawerGatesRowsAndOpensTheOthers() {
        val main = main()
        openDrawer(main)
        assertTrue(drawer(main).containsAll(listOf("Вход и регистрация", "Мой баланс: 0 сум")))
        // Rows that only apply to an account are hidden for a guest.
        for (id in listOf(R.id.ll_balance_content, R.id.ll_profile_setting, R.id.tv_logout, R.id.tv_id_user)) {
            assertEquals(View.GONE, main.findViewById<View>(id).visibility)
        }
        // Each gated row shows the not_auth alert and leaves the dashboard in place.
        for (id in listOf(R.id.ll_post_ads, R.id.ll_my_request, R.id.tv_my_messages, R.id.ll_favorite)) {
            main.findViewById<View>(id).performClick()
            assertEquals(main.getString(R.string.not_auth), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
            alert().dismiss()
            assertTrue(content(main) is DashboardFragment)
        }
        val rows = mapOf(R.id.ll_fine to FineFragment::class.java, R.id.ll_parking_fee to ParkingFeeFragment::class.java,
            R.id.ll_form to FormFragment::class.java, R.id.ll_radar_map to RadarYaMapFragment::class.java,
            R.id.ll_news to NewsFragment::class.java, R.id.ll_wiki to WikiCategoryFragment::class.java,
            R.id.ll_homepage to DashboardFragment::class.java)
        for ((id, type) in rows) {
            main.findViewById<View>(id).performClick()
            assertEquals(type, content(main)!!.javaClass)
        }
        main.findViewById<View>(R.id.tv_support).performClick()
        // A guest's support link has an empty user_id.
        assertEquals("https://portal.example/ru/support/send?user_id=", next(main) { it.action == Intent.ACTION_VIEW }?.dataString)
    }

    @Test
    fun signedInDrawerShowsTheAccountAndLogsOut() {
        // Signed in before main(), so the main screen starts as the account holder.
        signIn()
        val main = main()
        Robo.idleUntil(1) { false }
        assertTrue(drawer(main).containsAll(listOf("Алишер Каримов", "ID:1", "500 000 сум")))
        // The account renamed on another device; Settings, opened last below, fetches it.
        val rename = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", "Алишер К.").build()
        // The rename goes straight to the server with the session token and bypasses the app.
        OkHttpClient().newCall(Request.Builder().url(server.url() + "ru/user/update")
            .header("Authorization", Api.oauth2Token).post(rename).build()).execute().close()
        val rows = mapOf(R.id.ll_post_ads to AddAdsFragment::class.java, R.id.ll_my_request to MyPostFragment::class.java,
            R.id.tv_my_messages to MessageFragment::class.java, R.id.ll_favorite to FavoriteFragment::class.java,
            R.id.ll_profile_setting to SettingFragment::class.java)
        for ((id, type) in rows) {
            main.findViewById<View>(id).performClick()
            assertEquals(type, content(main)!!.javaClass)
        }
        // Settings, opened last in the loop, fetches the renamed account.
        assertTrue(Robo.idleUntil { Api.userInfo?.name == "Алишер К." })
        // The drawer keeps the old name until it is opened again.
        assertTrue(drawer(main).contains("Алишер Каримов"))
        openDrawer(main)
        assertTrue(drawer(main).contains("Алишер К."))
        main.findViewById<View>(R.id.tv_support).performClick()
        assertEquals("https://portal.example/ru/support/send?user_id=1", next(main) { it.action == Intent.ACTION_VIEW }?.dataString)
        main.findViewById<View>(R.id.tv_logout).performClick()
        // Logging out clears the session and the user, starts IntroActivity and finishes the main
        // screen.
        assertFalse(Api.isAuth)
        assertNull(Api.userInfo)
        assertEquals(IntroActivity::class.java.name, next(main) { it.component?.className == IntroActivity::class.java.name }?.component?.className)
        assertTrue(main.isFinishing)
    }
}
