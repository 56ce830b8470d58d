/*
 * Shows the signed-in user's profile and lets the user edit it, pick a new avatar from the gallery
 * and save everything as one multipart update. Startup calls loadUserInfo, which stores the
 * fetched User in Api.userInfo. reloadUserInfo then fills the views from that user, the shared
 * city list and any picked bitmap. The save control runs request: it checks the passwords, uploads
 * the form in a job, logs in again if the password changed, and then reloads the views. A gallery
 * result only replaces the in-memory bitmap, which the next reload displays and the next save
 * uploads.
 */
package com.dallevio.gta.ui

import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dallevio.gta.App
import com.dallevio.gta.R
import com.dallevio.gta.Util
import com.dallevio.gta.bean.CityDataList
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.user.User
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.PhoneTextWatcher
import com.dallevio.gta.datasource.Api
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob
import java.io.ByteArrayOutputStream

class SettingFragment : FilterFragment() {
    companion object {
        /**
         * Request code that onActivityResult matches; any other code is passed to the superclass.
         */
        const val OPEN_GALLERY = 1
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }

        /**
         * Kept in the companion, so every instance of the fragment shares one list for the life of
         * the process; it is filled once, by the first reloadUserInfo that finds it empty.
         */
        internal val cityList = ArrayList<CityDataList>()
    }
    /**
     * Avatar picked in this session, or null; when set, reloadUserInfo shows it instead of the
     * remote avatar and request uploads it.
     */
    private var image: Bitmap? = null
    private val jobMate = JobMate()
    /**
     * Lazy because activity is not available while the fragment is being constructed; loading and
     * saving share this one dialog.
     */
    internal val pd: ProgressDialog by lazy {
        ProgressDialog(activity!!)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.setting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The watcher formats what is typed, and request turns the text back with
        // PhoneTextWatcher.reformat before sending it.
        view!!.findViewById<EditText>(R.id.tv_phone_number)
                .addTextChangedListener(PhoneTextWatcher(view!!.findViewById(R.id.tv_phone_number)) )
        view?.findViewById<View>(R.id.iv_backstack)?.setOnClickListener { activity?.onBackPressed() }
        loadUserInfo()
    }

    /**
     * With an empty city list, this starts loadCity and still fills the views right away, so the
     * city shows blank at first; the callback fills the list and calls this method again, and that
     * second pass skips the load because the list is no longer empty.
     */
    private fun reloadUserInfo() {
        if (cityList.isEmpty()) {
            loadCity { list ->
                cityList.clear()
                cityList.addAll(list)
                reloadUserInfo()
            }
        }
        view?.findViewById<View>(R.id.iv_edit_user)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.ll_change_save)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tv_user_name)?.isEnabled = false
        view?.findViewById<TextView>(R.id.tv_birthday)?.isEnabled = false
        view?.findViewById<TextView>(R.id.tv_city)?.isEnabled = false
        view?.findViewById<TextView>(R.id.tv_password)?.isEnabled = false
        view?.findViewById<TextView>(R.id.tv_password_confirm)?.isEnabled = false
        view?.findViewById<TextView>(R.id.tv_ucard)?.isEnabled = false
        view?.findViewById<View>(R.id.enable_push)?.isEnabled = false
        view?.findViewById<CompoundButton>(R.id.enable_push)?.isChecked = Api.enablePush
        view?.findViewById<View>(R.id.iv_edit_user)?.setOnClickListener(EditUserClickListener(this))
        // The fields are disabled first and the edit listener is then invoked at once, so whatever
        // that listener sets overrides these defaults.
        view?.findViewById<View>(R.id.iv_edit_user)?.callOnClick()
        view?.findViewById<View>(R.id.ll_change_save)?.setOnClickListener { request() }
        Api.userInfo?.let {
            view?.findViewById<TextView>(R.id.tv_user_name)?.text = it.name
            view?.findViewById<TextView>(R.id.tv_id_user)?.text = "id:"+it.id
            // Dates are stored with slashes and shown with dots, for example "01/02/1990" becomes
            // "01.02.1990"; request converts them back.
            view?.findViewById<TextView>(R.id.tv_birthday)?.text = it.birthday?.replace("/",".") ?: ""
            view?.findViewById<TextView>(R.id.tv_phone_number)?.text = it.username
            view?.findViewById<TextView>(R.id.tv_ucard)?.text = it.ucard
            // Looks up the user's city by id; on the first pass, before the list has loaded, this
            // gives null, so the name is blank and the tag is null.
            val city = cityList.firstOrNull { cityData -> cityData.id == it.city_id }
            view?.findViewById<TextView>(R.id.tv_city)?.text = city?.name ?: ""
            // The tag holds the CityDataList object, so request can read the chosen id straight
            // from the view.
            view?.findViewById<TextView>(R.id.tv_city)?.tag = city
            Dialog.makeDatePicker(view?.findViewById<EditText>(R.id.tv_birthday))
            makeCity(view?.findViewById<EditText>(R.id.tv_city))
            if (image==null) {
                // The stored avatar path is appended to a fixed base address.
                Picasso.get().load("https://avatars.example" + it.avatar).into(view!!.findViewById<ImageView>(R.id.iv_user_image)!!)
            } else {
                view?.findViewById<ImageView>(R.id.iv_user_image)?.setImageBitmap(image)
            }
        }
    }

    /**
     * Without a key listener the field cannot be typed into, so the city is changed only through
     * the touch handling in CityTouchListener.
     */
    private fun makeCity(et: EditText?) {
        et?.setOnLongClickListener(null)
        et?.keyListener = null
        et?.setOnTouchListener(CityTouchListener(this, et))
    }

    /**
     * The dialog cannot be cancelled; on success the user is stored in Api.userInfo before the
     * reload, because reloadUserInfo reads it from there.
     */
    internal fun loadUserInfo() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(LoadUserInfoJob).done(object: Promise.OnDone<User> {
            override fun onDone(user: User) {
                pd.dismiss()
                Api.userInfo = user
                reloadUserInfo()
            }
        }).fail(LoadUserInfoFailHandler(this))
    }

    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
    }

    /**
     * All view values are read here, before the job starts, and the job only uses these captured
     * strings; Api.userInfo must already be loaded or the !! throws.
     */
    internal fun request() {
        val userInfo = Api.userInfo!!
        val name = view?.findViewById<TextView>(R.id.tv_user_name)?.text.toString()
        val birthday = view?.findViewById<TextView>(R.id.tv_birthday)?.text.toString()
        val phone = view?.findViewById<TextView>(R.id.tv_phone_number)?.text.toString()
        val password = view?.findViewById<TextView>(R.id.tv_password)?.text.toString()
        val passwordConfirm = view?.findViewById<TextView>(R.id.tv_password_confirm)?.text.toString()
        val ucard = view?.findViewById<TextView>(R.id.tv_ucard)?.text.toString()
        val city = view?.findViewById<TextView>(R.id.tv_city)?.tag as CityDataList?
        Api.enablePush = view?.findViewById<CompoundButton>(R.id.enable_push)?.isChecked ?: true
        // An empty password means it stays unchanged, so two empty fields pass both checks; for
        // "abc" typed in both fields the second check shows the length message.
        if (password != passwordConfirm) {
            Toast.makeText(activity!!, R.string.password_not_match, Toast.LENGTH_SHORT).show()
            return
        } else if(!TextUtils.isEmpty(password) && password.length < 6) {
            Toast.makeText(activity!!, R.string.password_length, Toast.LENGTH_SHORT).show()
            return
        }
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object: ShortJob<User> {
            override fun execute(): User? {
                val token: String?
                if (Api.enablePush) {
                    token = try{ FirebaseInstanceId.getInstance().token } catch (ex: Exception){""}
                } else {
                    token = ""
                }
                val nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), name)
                // With no city in the tag, the stored city_id is sent; if that is null as well,
                // the !! throws inside the job.
                val city_id = RequestBody.create(MediaType.parse("multipart/form-data"), city?.id ?: userInfo.city_id!!)
                // The reformatted phone is sent as the profile phone and used for the re-login below.
                val phoneBody = RequestBody.create(MediaType.parse("multipart/form-data"), PhoneTextWatcher.reformat(phone))
                val birthdayBody = RequestBody.create(MediaType.parse("multipart/form-data"), birthday.replace(".", "/"))
                // Each optional field that was left empty is passed to userUpdate as null.
                val passwordBody = if (TextUtils.isEmpty(password)) null else RequestBody.create(MediaType.parse("multipart/form-data"), password)
                val passwordConfirmBody = if (TextUtils.isEmpty(passwordConfirm)) null else RequestBody.create(MediaType.parse("multipart/form-data"), passwordConfirm)
                val ucardBody = if (TextUtils.isEmpty(ucard)) null else RequestBody.create(MediaType.parse("multipart/form-data"), ucard)
                val device_token = if (TextUtils.isEmpty(token)) null else RequestBody.create(MediaType.parse("multipart/form-data"), token ?: "")
                val enable_push = RequestBody.create(MediaType.parse("multipart/form-data"), if (Api.enablePush) "1" else "0")
                // The avatar part exists only when a new image was picked; the bitmap is turned
                // into bytes by Util.toBytes.
                val part = if (image!= null) MultipartBody.Part.createFormData("avatar","img.jpeg",RequestBody.create(MediaType.parse("multipart/form-data"),
                        Util.toBytes(image!!, 90))) else null
                val response = App.api.userUpdate(name = nameBody,
                        city_id = city_id, phone = phoneBody,
                        birthday = birthdayBody, file = part, password =
                passwordBody, password_confirm = passwordConfirmBody, ucard = ucardBody, fbToken = device_token,
                        push = enable_push).execute()
                // On failure the error body is parsed as a Register to get its message, and the
                // thrown exception fails the job, so RequestFailHandler receives it.
                if (response.isSuccessful) {
                    // passwordBody is non-null here, because it was built from this same non-empty
                    // password.
                    if (!TextUtils.isEmpty(password)) {
                        // Log in again with the new password
                        val loginResponse = App.api.login(username = phoneBody, password = passwordBody!!, fbToken = device_token).execute()
                        if (loginResponse.isSuccessful) {
                            Api.register = loginResponse.body()
                        } else {
                            throw RuntimeException(Gson().fromJson(loginResponse.errorBody()?.string(), Register::class.java).message)
                        }
                    }
                } else {
                    throw RuntimeException(Gson().fromJson(response.errorBody()?.string(), Register::class.java).message)
                }
                // The updated user from the response is handed to onDone.
                return response.body()
            }

        }).done(object: Promise.OnDone<User> {
            override fun onDone(user: User) {
                pd.dismiss()
                Api.userInfo = user
                // The picked bitmap is not cleared, so the reload keeps showing it instead of
                // reloading the remote avatar.
                reloadUserInfo()
                Toast.makeText(activity!!, R.string.data_success_change, Toast.LENGTH_SHORT).show()
            }
        }).fail(RequestFailHandler(this))
    }

    /**
     * The picked content is copied into memory, decoded, and passed to Util.resizeByMaximum with
     * 1000; any exception is only printed, and image then keeps its earlier value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == OPEN_GALLERY) {
            if (RESULT_OK == resultCode && data != null) {
                try {
                    val imageUri = data.data
                    val imageStream = activity!!.contentResolver.openInputStream(imageUri!!)
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(1024)
                    var read = 0
                    imageStream!!.use {
                        // read returns -1 at end of stream, and only the bytes actually read are
                        // written; a 2500-byte file, for example, arrives as 1024, 1024 and 452
                        // bytes.
                        while (read != -1) {
                            read = imageStream.read(chunk)
                            if (read != -1)
                                buffer.write(chunk, 0, read)
                        }
                    }
                    image = Util.resizeByMaximum(Util.toBitmap(buffer.toByteArray()) , 1000)
                    view?.findViewById<ImageView>(R.id.iv_user_image)?.setImageBitmap(image)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
