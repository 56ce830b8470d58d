/*
 * A side menu that lets the user pick a language, opens app sections by swapping MainActivity's
 * content, and shows the signed-in user's header. Sections that need an account check Api.isAuth
 * on each click and otherwise call showAuthDialog. On each start, onStart either loads user info
 * through a JobMate background job or draws the cached Api.userInfo. A successful load stores the
 * result in Api.userInfo and then redraws the header through reloadUserInfo. onStop calls
 * jobMate.stopListening, pairing it with the load that onStart may begin.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dallevio.gta.App
import com.dallevio.gta.IntroActivity
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.common.NumberFormatter
import com.dallevio.gta.common.ShortHtml
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.ui.ads.AddAdsFragment
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import uz.mold.job.JobMate

class IndexFragment : MoldFragment() {

    /**
     * Runs the user-info request off the main thread; onStart may start a job and onStop stops
     * listening to it.
     */
    private val jobMate = JobMate()

    /**
     * Built on first use only, and needs an attached activity; the done and fail handlers of
     * loadUserInfo share it to dismiss it.
     */
    internal val pd: ProgressDialog by lazy { ProgressDialog(activity!!) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.u_index, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // langCode, icons and langs are parallel by position: for example, Api.language "uz" gives
        // index 1, so the row shows ic_uzbek_lat and langs[1].
        val langCode = listOf("ru", "uz", "oz")
        val indexLangCode = langCode.indexOf(Api.language)
        val icons = listOf(R.drawable.ic_russian, R.drawable.ic_uzbek_lat, R.drawable.ic_uzbek_lat)
        val langs = arrayOf("Русский", "Узбекча", "O'zbekcha")
        val builder = AlertDialog.Builder(context!!)

        builder.setTitle(getString(R.string.select_language))
        // The same builder is shown on every click of the language row; a picked item calls
        // setLang and updates the row's icon and title in place.
        builder.setItems(langs) { _, i ->
            setLang(langCode[i])
            view?.findViewById<ImageView>(R.id.iv_lang_icon)?.setImageResource(icons[i])
            view?.findViewById<TextView>(R.id.tv_lang_title)?.text = langs[i]
        }


        // Shows the current language before the user opens the picker.
        view?.findViewById<ImageView>(R.id.iv_lang_icon)?.setImageResource(icons[indexLangCode])
        view?.findViewById<TextView>(R.id.tv_lang_title)?.text = langs[indexLangCode]

        view?.findViewById<View>(R.id.ll_language)?.setOnClickListener {
            builder.show()
        }

        // The cast assumes the host activity is MainActivity.
        view?.findViewById<View>(R.id.iv_cancel)?.setOnClickListener {
            (activity as MainActivity).drawerLayout?.closeDrawer(Gravity.START)
        }
        view?.findViewById<TextView>(R.id.tv_app_version)?.text = getString(R.string.app_version, "1.0.2")

        // The login check runs when the row is clicked, not when the listener is set.
        view?.findViewById<View>(R.id.ll_post_ads)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, AddAdsFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        view?.findViewById<View>(R.id.ll_homepage)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, DashboardFragment.newInstance())
        }
        view?.findViewById<View>(R.id.ll_my_request)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, MyPostFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        view?.findViewById<View>(R.id.ll_fine)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, FineFragment.newInstance())
        }
        view?.findViewById<View>(R.id.ll_parking_fee)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, ParkingFeeFragment.newInstance())
        }
        view?.findViewById<View>(R.id.tv_my_messages)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, MessageFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        view?.findViewById<View>(R.id.ll_favorite)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, FavoriteFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        // These visibilities are set only here, so the balance, settings and logout rows reflect
        // the login state as it was when the view was created.
        if (Api.isAuth) {
            view?.findViewById<View>(R.id.ll_balance_content)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.ll_profile_setting)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.tv_logout)?.visibility = View.VISIBLE
        }else{
            view?.findViewById<View>(R.id.ll_balance_content)?.visibility = View.GONE
            view?.findViewById<View>(R.id.ll_profile_setting)?.visibility = View.GONE
            view?.findViewById<View>(R.id.tv_logout)?.visibility = View.GONE
        }
        view?.findViewById<View>(R.id.ll_profile_setting)?.setOnClickListener {
            if (Api.isAuth) {
                MainActivity.replaceContent(activity!!, SettingFragment.newInstance())
            } else {
                showAuthDialog()
            }
        }
        view?.findViewById<View>(R.id.ll_form)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, FormFragment.newInstance())
        }
        view?.findViewById<View>(R.id.ll_radar_map)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, RadarYaMapFragment.newInstance())
        }
        view?.findViewById<View>(R.id.ll_news)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, NewsFragment.newInstance())
        }
        view?.findViewById<View>(R.id.ll_wiki)?.setOnClickListener {
            MainActivity.replaceContent(activity!!, WikiCategoryFragment.newInstance())
        }
        view?.findViewById<View>(R.id.tv_support)?.setOnClickListener {
            // Opens a browser page with the user's id as a query value, or an empty value when no
            // user info is cached.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/ru/support/send?user_id=${Api.userInfo?.id ?: ""}")))
        }
        // A signed-in user is logged out through Api and sent to IntroActivity before this
        // activity finishes; a guest just finishes it.
        view?.findViewById<View>(R.id.tv_logout)?.setOnClickListener {
            if (Api.isAuth) {
                Api.logout()
                activity!!.startActivity(Intent(activity!!, IntroActivity::class.java))
                activity!!.finish()
            } else {
                activity!!.finish()
            }
        }
    }

    /**
     * Fills the header from Api.userInfo. If the user is signed in but no info is cached, it
     * returns and leaves the header as it was.
     */
    fun reloadUserInfo() {
        if (Api.isAuth) {
            val userInfo = Api.userInfo ?: return
            view?.findViewById<TextView>(R.id.tv_id_user)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tv_user_name)?.text = userInfo.name
            view?.findViewById<TextView>(R.id.tv_id_user)?.text = "ID:" + userInfo.id
            // The balance is passed to NumberFormatter with a space separator, then the sum label
            // is appended.
            view?.findViewById<TextView>(R.id.tv_balance)?.text = NumberFormatter.formatDecimal(' ', userInfo.balance) + " ${getString(R.string.sum)}"
            // The avatar field is a path joined onto the portal host before Picasso loads it into
            // the header image.
            Picasso.get().load("https://portal.example${userInfo.avatar}").into(view!!.findViewById<ImageView>(R.id.iv_user_image))

            view?.findViewById<View>(R.id.ll_user_info_content)?.setOnClickListener {
                MainActivity.replaceContent(activity!!, SettingFragment.newInstance())
            }

        } else {
            // A guest sees the auth prompt, no ID, a balance line built with ShortHtml from the
            // label, zero and currency strings, and a header click that opens registration.
            view?.findViewById<TextView>(R.id.tv_user_name)?.text = getString(R.string.auth)
            view?.findViewById<TextView>(R.id.tv_id_user)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_balance)?.text =
                    ShortHtml().c("#8d8d8d").v(getString(R.string.my_balance)).c().v(" ").c("#ffffff").v("0").c().v(" ").c("#8d8d8d").v(getString(R.string.sum)).c().html()

            view?.findViewById<View>(R.id.ll_user_info_content)?.setOnClickListener {
                openRegister()
            }
        }
    }

    /**
     * With no cached user, the full load runs with the progress dialog. With a cached balance of
     * exactly "0", the cache is drawn at once and refreshed quietly without a dialog. Any other
     * cached user is drawn with no request.
     */
    override fun onStart() {
        super.onStart()
        if (Api.userInfo == null) {
            loadUserInfo()
        } else {
            if (Api.userInfo?.balance == "0") {
                loadUserInfo(false)
            }
            reloadUserInfo()
        }
    }

    /**
     * Returns at once for guests, so no dialog is shown and no request is sent.
     */
    internal fun loadUserInfo(withProgress: Boolean = true) {
        if (!Api.isAuth) return

        if (withProgress) {
            pd.setMessage(getString(R.string.please_wait))
            pd.setCancelable(false)
            pd.show()
        }

        jobMate.execute {
            // The call runs synchronously inside the job; a successful response yields its body,
            // which becomes the done value.
            val response = App.api.userInfo().execute()

            if (response.isSuccessful) {
                response.body()
            } else {
                // The error body is parsed as Register to take its message, and the exception
                // routes the job to fail.
                val apiError = Gson().fromJson(response.errorBody()?.string(), Register::class.java)
                throw RuntimeException(apiError.message)
            }
        }.done {
            // The check matters because a quiet load with withProgress false never showed the
            // dialog.
            if (pd.isShowing) {
                pd.dismiss()
            }
            // Caching here lets the next onStart skip the full load unless the balance is "0".
            Api.userInfo = it
            reloadUserInfo()
        }.fail {
            if (pd.isShowing) {
                pd.dismiss()
            }
            // The retry lambda repeats the load with the same withProgress; when noInternet
            // returns false, the error message is shown as a toast.
            if (!noInternet(it, { loadUserInfo(withProgress) })) {
                Toast.makeText(activity!!, it.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
    }

    companion object {

        /**
         * Takes no arguments; it only creates a new fragment.
         */
        fun newInstance(): IndexFragment {
            return IndexFragment()
        }
    }
}
