package com.dallevio.gta

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.DashboardFragment
import com.dallevio.gta.ui.SubCategoryFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * What the tests and the start share: the backend replacement on 127.0.0.1 that App's base URL
 * points at, waiting for jobs that finish on worker threads, launching activities as Android does,
 * and screenshots.
 */
object Robo {
    fun startServer(): BackendServer = BackendServer(0).also { System.setProperty("gta.baseUrl", it.url()) }

    /**
     * Robolectric keeps the app's statics between tests, as one process would: each test starts
     * from the stored state of a fresh install.
     */
    fun fresh() {
        Api.logout()
        Api.language = Api.LANGUAGE_RU
        Api.firstRun = false
        Api.appCurrency = ""
        Api.mapRadar = null
        DashboardFragment.mainCategory = null
        DashboardFragment.cacheResult.clear()
        SubCategoryFragment.lastCategory = null
    }

    /**
     * Runs the main looper, its clock moving on as the wall clock does and never ahead of it (the
     * app times some calls with System.currentTimeMillis), until [done] holds, letting worker
     * threads answer in between.
     */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
        }
        return false
    }

    fun launcher(): IntroActivity = Robolectric.buildActivity(IntroActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * From the launcher to MainActivity as a user gets there: signed in it loads and opens by
     * itself; a guest taps start and skips the guide that a first start shows.
     */
    fun toMain(): MainActivity {
        val intro = launcher()
        if (Api.isAuth) idleUntil { shadowOf(intro).peekNextStartedActivity() != null }
        else {
            intro.findViewById<View>(R.id.ll_start).performClick()
            if (idleUntil(5) { intro.findViewById<View>(R.id.skip_button) != null })
                intro.findViewById<View>(R.id.skip_button).performClick()
        }
        return follow(intro, MainActivity::class.java)
    }

    /** Runs [block] while [server] holds back its answers (it answers while it holds its store). */
    fun <T> holding(server: BackendServer, block: () -> T): T = synchronized(ReflectionHelpers.getField<Any>(server, "store"), block)

    /** No progress dialog left on screen. */
    fun noProgress() = ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing }

    /** The controller of the activity that [follow] started last. */
    lateinit var followed: ActivityController<out Activity>

    /** Starts the activity that [from] asked Android to start. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).also { followed = it }.setup().get()
    }

    /**
     * Does [action] and leaves the activity (the home button) while [server] holds back the
     * answers that it asks for, then comes back to the activity once they went nowhere.
     */
    fun leaveWhileLoading(server: BackendServer, controller: ActivityController<*> = followed, action: () -> Unit) {
        holding(server) {
            action()
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause().stop()
        }
        idleUntil(1) { false }
        controller.restart().resume()
    }

    /** Every text shown in the views under [v]. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${view.width}x${view.height} -> ${file.absolutePath}")
    }
}
