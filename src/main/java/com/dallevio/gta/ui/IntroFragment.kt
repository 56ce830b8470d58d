/*
 * Runs the intro screen, which either shows the guide or loads the dashboard data and then opens
 * the main activity. The start button's click handler chooses the path from Api.firstRun and
 * Api.isAuth. When either flag is set, onActivityCreated plays the engine sound with a car
 * fade-in, then clicks start itself and hides the button. requestDashboard runs the category and
 * announcement requests in one background job through jobMate. It caches the announcements for
 * DashboardFragment and, on success, hands over the categories and replaces this activity with
 * MainActivity. play and stop share the mMediaPlayer field.
 */
package com.dallevio.gta.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Toast
import com.dallevio.gta.App
import com.dallevio.gta.IntroActivity
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CategoryAnnounceData
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import kotlin.Pair
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

class IntroFragment : MoldFragment() {

    private val jobMate = JobMate()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.intro, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The car image shows only on the auto-start path; on the manual path it stays invisible.
        view?.findViewById<View>(R.id.iv_car)?.visibility = if (Api.firstRun) View.VISIBLE else View.INVISIBLE
        view?.findViewById<View>(R.id.ll_start)?.setOnClickListener {
            // Not first run and not signed in: show the guide, which opens the main screen without
            // loading the dashboard, and mark firstRun so later launches take the loading path.
            if (!Api.firstRun && !Api.isAuth) {
                App.playSound()
                Api.firstRun = true
                IntroActivity.replaceContent(activity!!, GuideFragment.newInstance())
            } else {
                requestDashboard()
            }
        }

        // callOnClick runs the handler at once, and because a flag is set it takes the else
        // branch. So the dashboard loads while the sound plays, and the empty callback means
        // nothing waits for the sound to end.
        if (Api.firstRun || Api.isAuth) {
            play {  }
            view?.findViewById<View>(R.id.ll_start)?.callOnClick()
            view?.findViewById<View>(R.id.ll_start)?.visibility =
                View.INVISIBLE
        }
    }

    internal fun requestDashboard() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility =
            View.VISIBLE
        // Both requests run one after another inside the job, since the second needs the first
        // category's id. A failed response's error body is parsed as Register and its message is
        // rethrown, so the always-handler receives it as error.
        jobMate.execute(ShortJob<Pair<CategoryData, CategoryAnnounceData>> {
            val categoryData = App.api.category().execute()
            if (!categoryData.isSuccessful) {
                val error: Register = Gson()
                    .fromJson(categoryData.errorBody()?.string(), Register::class.java)
                throw RuntimeException(error.message)
            }
            val category: CategoryData? = categoryData.body()
            // Announcements are loaded for the first category, which the dashboard opens with no
            // sub-category chosen
            val categoryId = category!!.data!![0].id
            val announceList = App.api.categoryAnnounce(
                serviceId = categoryId,
                filter = mapOf("currency" to Api.appCurrency),
                page = "0"
            ).execute()
            if (!announceList.isSuccessful) {
                val error: Register = Gson()
                    .fromJson(announceList.errorBody()?.string(), Register::class.java)
                throw RuntimeException(error.message)
            }
            val announceResponse: CategoryAnnounceData? = announceList.body()
            // The key is built from the category id with a fixed suffix, so id 7 gives
            // "announces:7::1". Any reader of this shared map must build the same key.
            DashboardFragment.cacheResult["announces:$categoryId::1"] = announceResponse as Any
            Pair(category, announceResponse)
        }).always(Promise.OnAlways { isSuccess, result, error ->
                view?.findViewById<View>(R.id.progress_bar)?.visibility =
                    View.INVISIBLE
                if (isSuccess) {
                    DashboardFragment.mainCategory = result.first
                    startActivity(Intent(activity!!, MainActivity::class.java))
                    activity!!.finish()
                } else {
                    // The toast appears only when noInternet returns false; the lambda passed to
                    // it re-runs requestDashboard. The start button is shown again either way.
                    if (!noInternet(error) { requestDashboard() })
                        Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
                    view?.findViewById<View>(R.id.ll_start)?.visibility =
                        View.VISIBLE
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        jobMate.stopListening()
    }

    var mMediaPlayer: MediaPlayer? = null

    /**
     * Does nothing when no player exists, so both play and the completion listener can call it.
     */
    internal fun stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    /**
     * Any earlier player is released first. The new player is created and started on the main
     * looper, and when the sound completes it is released before callback runs. Meanwhile the car
     * image fades from transparent to opaque over 3000 ms.
     */
    private fun play(callback: () -> Unit) {
        stop()
        Handler(Looper.getMainLooper()).post {
            mMediaPlayer = MediaPlayer.create(activity!!, R.raw.motor)
            mMediaPlayer!!.setOnCompletionListener {
                stop()
                callback()
            }
            mMediaPlayer!!.start()
        }
        val createAnimation = AlphaAnimation(0f, 1f)
        createAnimation.duration = 3000
        view?.findViewById<View>(R.id.iv_car)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.iv_car)?.startAnimation(createAnimation)

    }

    companion object {
        fun newInstance() = IntroFragment()
    }
}
