/*
 * One form runs three flows: mode decides which fields show and which request the submit button
 * sends. showMode is the only place that changes mode and the visible fields, and it runs again
 * after sign-up or reset so the same phone can log in. Each request checks its fields, opens the
 * progress dialog, then runs a ShortJob through mJobMate whose done or fail branch dismisses it.
 * Server errors reach fail as a RuntimeException carrying the message parsed from the error body.
 */
package com.dallevio.gta.ui

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.user.User
import com.dallevio.gta.common.MoldFragment
import com.dallevio.gta.common.PhoneTextWatcher
import com.dallevio.gta.datasource.Api
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import uz.mold.job.ShortJob

/**
 * Sign-up, login and password reset in one screen. Sign-up and reset make the server send a
 * password by SMS; login stores the Register answer and the user, then opens MainActivity.
 */
class IntroSignInFragment : MoldFragment() {
    /**
     * The three mode values; each when below sends any other value to the login branch.
     */
    companion object {
        const val MODE_LOGIN = 0
        const val MODE_REGISTER = 1
        const val MODE_RESET = 2
        /**
         * Bundle key under which onSaveInstanceState keeps the mode, so a recreated screen reopens
         * in it.
         */
        private const val KEY_MODE = "mode"

        fun newInstance(): IntroSignInFragment {
            return IntroSignInFragment()
        }
    }

    /**
     * Written only by showMode and read by the submit button to pick the request.
     */
    private var mode = MODE_LOGIN

    /**
     * Created on first use, so the fragment must be attached to an activity by then.
     */
    private val pd: ProgressDialog by lazy {
        ProgressDialog(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.intro_sign_in, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The mask watcher formats the phone as it is typed; username() undoes it before sending.
        view!!.findViewById<EditText>(R.id.et_username)
                .addTextChangedListener(PhoneTextWatcher(view!!.findViewById(R.id.et_username)))
        // Switching mode hides fields without clearing them, so a phone typed in one mode stays
        // for the next.
        view?.findViewById<View>(R.id.tv_to_login)?.setOnClickListener { showMode(MODE_LOGIN) }
        view?.findViewById<View>(R.id.tv_to_register)?.setOnClickListener { showMode(MODE_REGISTER) }
        view?.findViewById<View>(R.id.tv_to_reset)?.setOnClickListener { showMode(MODE_RESET) }
        view?.findViewById<View>(R.id.btn_submit)?.setOnClickListener {
            App.playSound()
            when (mode) {
                MODE_REGISTER -> register()
                MODE_RESET -> reset()
                else -> login()
            }
        }
        // A first start has no saved state and opens in login; a recreated screen returns to the
        // saved mode.
        showMode(savedInstanceState?.getInt(KEY_MODE, MODE_LOGIN) ?: MODE_LOGIN)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_MODE, mode)
    }

    /**
     * Example: MODE_RESET sets the reset title and button, hides name and password because only
     * the phone is needed, and shows the links to login and register while hiding its own.
     */
    private fun showMode(mode: Int) {
        this.mode = mode
        view?.findViewById<TextView>(R.id.tv_title)?.setText(when (mode) {
            MODE_REGISTER -> R.string.sign_in_title_register
            MODE_RESET -> R.string.sign_in_title_reset
            else -> R.string.sign_in_title_login
        })
        view?.findViewById<TextView>(R.id.btn_submit)?.setText(when (mode) {
            MODE_REGISTER -> R.string.sign_in_register
            MODE_RESET -> R.string.sign_in_reset
            else -> R.string.sign_in_login
        })
        view?.findViewById<View>(R.id.et_name)?.visibility = if (mode == MODE_REGISTER) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.et_password)?.visibility = if (mode == MODE_LOGIN) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.tv_to_login)?.visibility = if (mode == MODE_LOGIN) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.tv_to_register)?.visibility = if (mode == MODE_REGISTER) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.tv_to_reset)?.visibility = if (mode == MODE_RESET) View.GONE else View.VISIBLE
    }

    /**
     * The phone as the server stores it: the mask of PhoneTextWatcher stripped.
     */
    private fun username(): String =
            PhoneTextWatcher.reformat(view?.findViewById<EditText>(R.id.et_username)?.text.toString())

    /**
     * Not cancelable, so the form cannot be used while a request runs; every done and fail branch
     * below dismisses it.
     */
    private fun showProgress() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
    }

    internal fun register() {
        val username = username()
        // The name is trimmed, so a name of only spaces counts as empty and is refused.
        val name = view?.findViewById<EditText>(R.id.et_name)?.text.toString().trim()
        // Checked before the dialog opens, so a missing field sends nothing and needs no dismiss.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(name)) {
            Toast.makeText(activity!!, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        showProgress()
        mJobMate.execute(ShortJob<Register> {
            val usernameBody = RequestBody.create(MediaType.parse("multipart/form-data"), username)
            val nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), name)
            val response = App.api.register(username = usernameBody, name = nameBody).execute()
            if (response.isSuccessful) {
                // The body may be null; passwordSent then falls back to the default SMS text.
                response.body()
            } else {
                // The error body is read as Register only for its message, which fail then shows
                // in a toast.
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            passwordSent(it)
        }.fail { error ->
            pd.dismiss()
            // The retry lambda reruns register, so the fields are read and checked again; when
            // noInternet returns false the error's message is toasted.
            if (!noInternet(error) { register() }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun reset() {
        val username = username()
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(activity!!, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        showProgress()
        mJobMate.execute(ShortJob<Register> {
            val usernameBody = RequestBody.create(MediaType.parse("multipart/form-data"), username)
            val response = App.api.reset(username = usernameBody).execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            passwordSent(it)
        }.fail { error ->
            pd.dismiss()
            if (!noInternet(error) { reset() }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * After sign-up or reset the password comes by SMS: the server's message is shown and the
     * screen goes on to login with the phone kept.
     */
    private fun passwordSent(answer: Register?) {
        val message = answer?.message
        // TextUtils.isEmpty treats null as empty, so a null answer and an empty message both get
        // the default text.
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(activity!!, R.string.sign_in_sms_sent, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity!!, message, Toast.LENGTH_LONG).show()
        }
        showMode(MODE_LOGIN)
        // Runs after showMode, which has just made the password field visible, so the user can
        // type the SMS password at once.
        view?.findViewById<EditText>(R.id.et_password)?.requestFocus()
    }

    internal fun login() {
        val username = username()
        // Unlike the name, the password is not trimmed, so spaces are sent as part of it.
        val password = view?.findViewById<EditText>(R.id.et_password)?.text.toString()
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(activity!!, R.string.required_field, Toast.LENGTH_SHORT).show()
            return
        }
        showProgress()
        mJobMate.execute(ShortJob<User> {
            val token: String?
            if (Api.enablePush) {
                token = try { FirebaseInstanceId.getInstance().token } catch (ex: Exception) { "" }
            } else {
                token = ""
            }
            val usernameBody = RequestBody.create(MediaType.parse("multipart/form-data"), username)
            val passwordBody = RequestBody.create(MediaType.parse("multipart/form-data"), password)
            // As in SettingFragment, an empty token becomes a null part and is left out.
            val fbToken = if (TextUtils.isEmpty(token)) null else RequestBody.create(MediaType.parse("multipart/form-data"), token ?: "")
            val response = App.api.login(username = usernameBody, password = passwordBody, fbToken = fbToken).execute()
            // A failed login stops here, before Api.register is written.
            if (!response.isSuccessful) {
                throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
            }
            // The token must be stored first: userInfo() reads it for its Authorization header.
            Api.register = response.body()
            val userInfo = App.api.userInfo().execute()
            if (userInfo.isSuccessful) {
                userInfo.body()
            } else {
                throw RuntimeException(Gson().fromJson(userInfo.errorBody()?.string(), Register::class.java).message)
            }
        }).done {
            pd.dismiss()
            // Set only once both requests succeed, so a failed user load leaves Api.userInfo
            // unchanged while Api.register already holds the new answer.
            Api.userInfo = it
            // A new task, so the guest MainActivity that opened this screen does not stay behind.
            startActivity(Intent(activity!!, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            activity!!.finish()
        }.fail { error ->
            pd.dismiss()
            // Retry reruns login from the field check, both requests included.
            if (!noInternet(error) { login() }) {
                Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
