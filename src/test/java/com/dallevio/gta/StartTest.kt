package com.dallevio.gta

import backend.BackendServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start path: launcher, start button, dashboard showing the server's categories and ads. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Before fun fresh() = Robo.fresh()

    @Test
    fun launcherOpensTheDashboardWithTheServersAds() {
        // a guest's first start: the start button, then skip on the guide
        val main = Robo.toMain()
        assertTrue(Robo.idleUntil { Robo.texts(main.window.decorView).contains("Chevrolet Malibu 2, 2024") })
        assertTrue(Robo.texts(main.window.decorView).contains("Легковые автомобили"))
    }
}
