/*
 * Gives screens shared helpers: a no-connection dialog with retry, a language switch that restarts
 * the app, login prompts, and server calls for favorites, phone numbers and cities. Each server
 * call runs inside a ShortJob that returns the response body on success. On failure the job throws
 * a RuntimeException whose message is read from the error body, parsed as Register. Callers read
 * results through done, fail or always on the returned job. A failure first goes through
 * noInternet, whose repeat button calls the same method again with the same arguments; other
 * errors become a toast.
 */
package com.dallevio.gta.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dallevio.gta.App
import com.dallevio.gta.IntroActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.CityDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.datasource.Api
import com.google.gson.Gson
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.dialog.CommandDialogFacade
import uz.mold.dialog.Dialog
import uz.mold.dialog.DialogUtil
import uz.mold.job.JobApi
import uz.mold.job.JobMate
import uz.mold.job.ShortJob

/**
 * Open so that screens can extend it and override onBackPressed. Every helper that calls
 * activity!! or view!! needs the fragment attached, and the view created where view!! is used.
 */
@Suppress("unused")
open class MoldFragment : Fragment() {

    /**
     * Returns true and shows an alert only for the six socket, timeout, SSL and unknown-host
     * exception types; any other throwable returns false with no UI, so callers fall back to a
     * toast. Cancel does nothing, and repeat runs callback when it is not null.
     */
    fun noInternet(th: Throwable, callback: (() -> Unit)?): Boolean {
        if (th is SocketTimeoutException ||
            th is ConnectException ||
            th is SSLException ||
            th is SocketException ||
            th is SSLHandshakeException ||
            th is UnknownHostException) {

            Dialog.alert()
                .title(R.string.no_internet_title)
                .message(R.string.no_internet)
                .neutral(R.string.cancel, DialogUtil.NOOP)
                .positive(R.string.repeat) { callback?.invoke() }
                .show(activity!!)
            return true
        }
        return false
    }

    /**
     * Shared by favoriteAdd, announceCall, dealerCall and loadCity; reloadCurrentUserInfo uses
     * JobApi instead.
     */
    val mJobMate = JobMate()

    override fun onStop() {
        super.onStop()
        // Calls stopListening on the shared JobMate each time the fragment stops.
        mJobMate.stopListening()
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * Turns an EditText into a tap target: it drops the long-click listener and the key listener,
     * so typing is off. The touch listener returns false, so the touch is not consumed and the
     * EditText still gets the event.
     */
    fun touchListener(resId: Int, callback: () -> Unit) = view!!.findViewById<EditText>(resId).let {
        it.setOnLongClickListener(null)
        it.keyListener = null
        it.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                App.playSound()
                callback()
            }
            false
        }
    }

    /**
     * Saves the language code in Api first, then shows a progress dialog that cannot be dismissed
     * while the restart is pending.
     */
    fun setLang(langCode: String) {
        Api.language = langCode

        ProgressDialog(activity).apply {
            setMessage(getString(R.string.please_wait))
            setCancelable(false)
            show()
        }

        // Restart the app through IntroActivity shortly after switching the language
        Intent(activity, IntroActivity::class.java).also {
            it.putExtra(IntroActivity.CHANGE_LANG, true)
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }.let {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 123456, so
            // repeated switches schedule one launch.
            PendingIntent.getActivity(activity, 123456, it, PendingIntent.FLAG_CANCEL_CURRENT)
        }.let {
            (activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 100,
                it
            )
        }
    }

    /**
     * Does nothing when the user is not authenticated. On success the body replaces Api.userInfo;
     * no failure handler is attached.
     */
    fun reloadCurrentUserInfo() {
        if (!Api.isAuth) {
            return
        }

        JobApi.execute(ShortJob {
            val response = App.api.userInfo().execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                // Reads the error body as Register and uses its message as the exception text.
                throw  RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done { Api.userInfo = it }
    }

    /**
     * Sets the static OPEN_REGISTER flag before starting IntroActivity so that activity can read
     * it on launch.
     */
    fun openRegister() {
        IntroActivity.OPEN_REGISTER = true
        Intent(activity!!, IntroActivity::class.java).apply {
            startActivity(this)
        }
    }

    /**
     * Both buttons play the click sound; only "go to" moves on to registration.
     */
    fun showAuthDialog() {
        Dialog.alert()
            .title(R.string.warning)
            .message(R.string.not_auth)
            .negative(R.string.cancel) {
                App.playSound()
            }
            .positive(R.string.go_to) {
                App.playSound()
                openRegister()
            }
            .show(activity!!)
    }

    /**
     * Shows a blocking progress dialog, then posts id as a multipart form-data field to
     * favoriteAdd.
     */
    fun favoriteAdd(id: String, callback: (Boolean) -> Unit) {

        val progressDialog = ProgressDialog(activity!!).apply {
            setMessage(getString(R.string.please_wait))
            setCancelable(false)
            show()
        }

        mJobMate.execute(ShortJob {
            // The id travels as a request-body part with the multipart/form-data media type, not
            // as a plain string parameter.
            val fav = RequestBody.create(MediaType.parse("multipart/form-data"), id)
            val response = App.api.favoriteAdd(id = fav).execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                throw  RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).always { success, result, error ->
            progressDialog.dismiss()
            // always runs on both outcomes, so the progress dialog is dismissed before either
            // branch. On success the callback gets the response's added flag.
            if (success) {
                callback(result!!.added)
            } else {
                if (!noInternet(error) {
                        // A retry calls favoriteAdd again, which opens a new progress dialog.
                        favoriteAdd(id, callback)
                    }) {
                    Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Fetches the phone numbers for an announcement, hands them to callback, then shows them in a
     * bottom sheet with the owner's name.
     */
    fun announceCall(announceId: String, ownerName: String, callback: (List<String>) -> Unit) {
        mJobMate.execute(ShortJob {
            val response = App.api.announcePhone(announceId = announceId).execute()
            if (response.isSuccessful) {
                // On failure the exception text is the server's message.
                return@ShortJob response.body()
            } else
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
        }).done {
            // The result can arrive after the fragment is detached; then nothing is shown and
            // callback is not called.
            if (isAdded) {
                val phones = it!!.phones
                // A null phone list shows a toast and skips callback; an empty list still goes on.
                if (phones == null) {
                    Toast.makeText(activity, R.string.phone_number_empty, Toast.LENGTH_SHORT).show()
                    return@done
                }
                callback(phones)
                // Example: ["111", "222"] becomes "111" and "222" on two lines.
                val phoneNumber = phones.joinToString(separator = "\n")
                val view = View.inflate(activity, R.layout.ads_user_call, null)
                view.findViewById<TextView>(R.id.tv_user_name).text = ownerName
                view.findViewById<TextView>(R.id.tv_phone_number).text = phoneNumber

                view.findViewById<View>(R.id.tv_call_number).setOnClickListener {
                    if (isAdded)
                        // With exactly one number the dialer opens directly; otherwise an option
                        // list lets the user choose. ACTION_DIAL only fills in the dialer and does
                        // not place the call.
                        if (phones.size == 1) {
                            activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones[0])))
                        } else {
                            Dialog.alert()
                                .option(phones, object : CommandDialogFacade<String> {
                                    override fun getName(phone: String): CharSequence {
                                        return phone
                                    }

                                    override fun apply(phone: String) {
                                        App.playSound()
                                        activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)))
                                    }
                                })
                                .show(activity)
                        }

                }
                Dialog.bottomSheet().contentView(view).show(activity)
            }
        }.fail { error ->
            if (!noInternet(error) {
                    announceCall(announceId, ownerName, callback)
                }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same flow as announceCall, but it asks the dealerPhone endpoint with dealerId.
     */
    fun dealerCall(dealerId: String, ownerName: String, callback: (List<String>) -> Unit) {
        mJobMate.execute(ShortJob {
            val response = App.api.dealerPhone(dealerId = dealerId).execute()
            if (response.isSuccessful) {
                return@ShortJob response.body()
            } else
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java)?.message)
        }).done {
            // Skips all UI and callback if the fragment was detached while the request ran.
            if (isAdded) {
                val phones = it!!.phones
                if (phones == null) {
                    Toast.makeText(activity, R.string.phone_number_empty, Toast.LENGTH_SHORT).show()
                    return@done
                }
                callback(phones)
                val phoneNumber = phones.joinToString(separator = "\n")
                val view = View.inflate(activity, R.layout.ads_user_call, null)
                view.findViewById<TextView>(R.id.tv_user_name).text = ownerName
                view.findViewById<TextView>(R.id.tv_phone_number).text = phoneNumber

                view.findViewById<View>(R.id.tv_call_number).setOnClickListener {
                    if (isAdded)
                        // One number dials at once; two or more open a picker dialog.
                        if (phones.size == 1) {
                            activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones[0])))
                        } else {
                            Dialog.alert()
                                .option(phones, object : CommandDialogFacade<String> {
                                    override fun getName(phone: String): CharSequence {
                                        return phone
                                    }

                                    override fun apply(phone: String) {
                                        App.playSound()
                                        activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)))
                                    }
                                })
                                .show(activity)
                        }
                }
                Dialog.bottomSheet().contentView(view).show(activity)
            }
        }.fail { error ->
            if (!noInternet(error) {
                    dealerCall(dealerId, ownerName, callback)
                }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Loads the city list behind a blocking progress dialog and hands it to callback.
     */
    fun loadCity(callback: (List<CityDataList>) -> Unit) {
        val progressDialog = ProgressDialog(activity!!).apply {
            setMessage(getString(R.string.please_wait))
            setCancelable(false)
            show()
        }

        mJobMate.execute(ShortJob {
            val resp = App.api.city().execute()
            if (resp.isSuccessful) {
                resp.body()
            } else {
                throw RuntimeException(Gson().fromJson(resp.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            progressDialog.dismiss()
            // A null body or null data gives callback an empty list, so it never receives null.
            callback(it?.data ?: listOf())
        }.fail { error ->
            progressDialog.dismiss()
            // The dialog is already dismissed; a retry calls loadCity again, which shows a fresh
            // one.
            if (!noInternet(error) {
                    loadCity(callback)
                }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
