/*
 * Runs under Robolectric with fresh() before each test; the distance test checks that equal points
 * give zero and a short step north lands near its expected length, and the locale test switches
 * Api.language and reads the locale of the context setLocale returns.
 */
package com.dallevio.gta

import com.dallevio.gta.common.LocaleHelper
import com.dallevio.gta.datasource.Api
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Util's distance, which the radar alerts rest on, and LocaleHelper applying the app language. */
@RunWith(RobolectricTestRunner::class)
class CommonTest {
    @Before fun fresh() = Robo.fresh()

    @Test
    fun distanceInMetres() {
        assertEquals(0, Util.distanceBetweenInMeter(LatLng(41.3, 69.24), LatLng(41.3, 69.24)))
        // 0.0027 degrees of latitude are about 300 m
        val d = Util.distanceBetweenInMeter(LatLng(41.3, 69.24), LatLng(41.3027, 69.24))
        // The range leaves room for rounding and the ellipsoid model around the rough 300 m
        // estimate.
        assertTrue("$d", d in 295..305)
    }

    @Test
    fun localeFollowsTheStoredLanguage() {
        val app = RuntimeEnvironment.getApplication()
        // Expects Russian before a language is set here; toLocale gives Russian for anything but
        // the two Uzbek constants.
        assertEquals("ru", LocaleHelper.setLocale(app).resources.configuration.locales[0].language)
        Api.language = Api.LANGUAGE_OZ
        val locale = LocaleHelper.setLocale(app).resources.configuration.locales[0]
        assertEquals("uz", locale.language)
        assertEquals("Latn", locale.script)
        Api.language = Api.LANGUAGE_UZ
        assertEquals("Cyrl", LocaleHelper.setLocale(app).resources.configuration.locales[0].script)
    }
}
