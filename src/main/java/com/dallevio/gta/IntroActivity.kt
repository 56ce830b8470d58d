/*
 * Hosts the intro screens in the fl_content container and routes launches. A "message" or "news"
 * type extra is forwarded to MainActivity. A language-change flag restarts into MainActivity, and
 * otherwise a sign-in or intro fragment is shown. The companion functions let callers holding only
 * an Activity swap fragments here; any non-IntroActivity is ignored.
 */
package com.dallevio.gta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dallevio.gta.common.LocaleHelper
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.ui.IntroFragment
import com.dallevio.gta.ui.IntroSignInFragment

class IntroActivity : MoldActivity() {
    companion object {

        /**
         * Pushes onto the back stack, so Back returns to the fragment shown before.
         */
        fun addContent(activity: Activity, fragment: MoldFragment) {
            replaceContent(activity, fragment, true)
        }

        /**
         * One-shot flag: the next fresh onCreate reads and clears it, so it affects a single
         * launch.
         */
        var OPEN_REGISTER = false

        var CHANGE_LANG = "change_lang"

        fun replaceContent(activity: Activity, fragment: MoldFragment, addToBackStack: Boolean = false) {
            if (activity is IntroActivity) {
                activity.replaceContent(fragment, addToBackStack)
            }
        }

    }

    /**
     * The context returned by LocaleHelper.setLocale becomes the base, so resources resolve
     * through it from the start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.setLocale(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        window?.let {
            it.statusBarColor = ContextCompat.getColor(this, R.color.black)
        }


        // Only on a fresh start: after recreation the FragmentManager restores the previous
        // fragment, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            val type = intent.getStringExtra("type") ?: ""

            // Notification launches go to MainActivity with their id extra; return skips fragment
            // setup since this activity is finishing.
            if ("message" == type) {
                val i = Intent(this, MainActivity::class.java)
                i.putExtra("type", "message")
                i.putExtra("im", intent.getStringExtra("im"))
                startActivity(i)
                finish()
                return
            } else if ("news" == type) {
                val i = Intent(this, MainActivity::class.java)
                i.putExtra("type", "news")
                i.putExtra("news_id", intent.getStringExtra("news_id"))
                startActivity(i)
                finish()
                return
            }
            if (intent.getBooleanExtra(CHANGE_LANG, false)) {
                // Posts the restart to the main looper after 100 ms instead of starting
                // MainActivity inside onCreate.
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }, 100)
            } else if (OPEN_REGISTER) {
                OPEN_REGISTER = false
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_content, IntroSignInFragment.newInstance())
                        .commit()
            } else {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_content, IntroFragment.newInstance())
                        .commit()
            }
        }

    }


    private fun replaceContent(fragment: MoldFragment, addToBackStack: Boolean = false) {
        hideSoftKeyboard(this)
        val fm = supportFragmentManager
        // A non-stacked replace first empties the back stack, so the new fragment becomes the root
        // and Back cannot reveal older fragments.
        if (!addToBackStack) {
            if (fm.backStackEntryCount > 0) {
                // Clearing all fragments from back stack
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.fl_content, fragment)
        if (addToBackStack) {
            // Adding fragment to back stack
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    fun getContentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fl_content)
    }

}
