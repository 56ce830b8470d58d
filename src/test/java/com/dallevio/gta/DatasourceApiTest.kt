/*
 * Checks the state Api keeps between calls. It covers the language codes it accepts or refuses,
 * the push flag it takes from a saved user, and sign-in by a Register token, which logout undoes.
 */
package com.dallevio.gta

import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.user.User
import com.dallevio.gta.datasource.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's stored state (datasource Api): language, push, account and logout. */
@RunWith(RobolectricTestRunner::class)
class DatasourceApiTest {
    /**
     * Only the push field changes between calls, so each test saves the same user, "Ali", with a
     * different push value.
     */
    private fun user(push: String?) = User("7", "Ali", "+998901234567", "", "", "0", null, null, push, null)

    @Before fun fresh() = Robo.fresh()

    @Test
    fun languageTakesTheThreeCodesAndRejectsOthersNamingTheCurrentOne() {
        assertEquals("ru", Api.language)
        Api.language = "oz"
        assertEquals("oz", Api.language)
        try {
            Api.language = "en"
            fail()
        } catch (e: RuntimeException) {
            // A refused code throws a RuntimeException whose message is the language still in
            // effect, and the stored value stays as it was.
            assertEquals("oz", e.message)
        }
        assertEquals("oz", Api.language)
    }

    @Test
    fun pushIsOnByDefaultAndSavingAUserTakesItsPushField() {
        assertTrue(Api.enablePush)
        Api.userInfo = user("0")
        assertFalse(Api.enablePush)
        Api.userInfo = user("1")
        assertTrue(Api.enablePush)
        assertEquals("Ali", Api.userInfo!!.name)
    }

    @Test
    fun aTokenSignsInAndLogoutClearsTheAccount() {
        assertFalse(Api.isAuth)
        assertEquals("", Api.oauth2Token)
        Api.register = Register("ok", "abc", null)
        assertTrue(Api.isAuth)
        // oauth2Token is the Register token prefixed with Basic, and it is empty while signed out.
        assertEquals("Basic abc", Api.oauth2Token)
        Api.userInfo = user("0")
        Api.logout()
        assertFalse(Api.isAuth)
        assertNull(Api.userInfo)
        // Logout also sets push back to its default of on, even though the saved user had turned
        // it off.
        assertTrue(Api.enablePush)
    }
}
