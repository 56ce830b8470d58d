package com.dallevio.gta

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches IntroActivity, the manifest's launcher, with the real App against
 * the backend replacement, taps start, follows to MainActivity and writes screenshots of the splash
 * and of the dashboard to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    companion object {
        private lateinit var server: BackendServer

        // before Robolectric creates the App, which reads the base URL
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Before fun fresh() = Robo.fresh()

    @Test
    fun launch() {
        val intro = Robo.launcher()
        Robo.idleUntil(2) { false }
        Robo.screenshot(intro.window.decorView, "1-splash")
        intro.findViewById<android.view.View>(R.id.ll_start).performClick()
        // a first start shows the guide; skip opens the main screen
        Robo.idleUntil { intro.findViewById<android.view.View>(R.id.skip_button) != null }
        intro.findViewById<android.view.View>(R.id.skip_button).performClick()
        val main = Robo.follow(intro, MainActivity::class.java)
        Robo.idleUntil { rows(main.window.decorView) > 0 }
        Robo.idleUntil(1) { false }
        Robo.screenshot(main.window.decorView, "2-dashboard")
    }

    private fun rows(v: android.view.View): Int = when (v) {
        is RecyclerView -> v.adapter?.itemCount ?: 0
        is ViewGroup -> (0 until v.childCount).sumOf { rows(v.getChildAt(it)) }
        else -> 0
    }
}
