/*
 * Shows one conversation loaded from the server by its `im` id, lets the user compose a reply with
 * at most one attachment (camera photo, picked file or current location), sends it as a multipart
 * request, and opens or downloads attachments from received messages. `onActivityCreated` wires
 * the buttons and calls `reloadContent`, which fills the screen through `showInfo`; `showInfo`
 * binds the send button to `sendMessage`, and a successful send calls `reloadContent` again. The
 * attachment lives in the shared fields `fileBytes`, `fileName`, `fileMimetype`, `fileType`, `geo`
 * and `location`. `reloadAttachInfo` and `showLocationInfo` keep a file and a location from being
 * attached together. Permission requests resume in `onRequestPermissionsResult` by request code: 1
 * for the camera, `REQUEST_LOCATION_PERMISSION` for location, and 3 for adapter downloads.
 */
package com.dallevio.gta.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dallevio.gta.App
import com.dallevio.gta.MainActivity
import com.dallevio.gta.R
import com.dallevio.gta.Util
import com.dallevio.gta.bean.chat.ChatInfoData
import com.dallevio.gta.bean.chat.ChatMessage
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.common.FilterFragment
import com.dallevio.gta.common.MyAdapter
import com.dallevio.gta.common.MyHolder
import com.dallevio.gta.common.MyLocationListener
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import uz.mold.dialog.Command
import uz.mold.dialog.Dialog
import uz.mold.job.JobMate
import uz.mold.job.Promise
import uz.mold.job.ShortJob

/**
 * A `FilterFragment` screen whose attachment state is kept only in fields, not in
 * `savedInstanceState`.
 */
class MessageInfoFragment : FilterFragment() {
    /**
     * Runs the load and send jobs. `onStop` calls `stopListening` on it.
     */
    private val jobMate = JobMate()
    /**
     * Created lazily because it needs a non-null activity. It is shown without the option to
     * cancel while a load or a send is in progress.
     */
    internal val pd by lazy { ProgressDialog(activity!!) }

    /**
     * Conversation id set by `newInstance`. `reloadContent` dereferences it with `!!`, so a
     * fragment built any other way fails on load.
     */
    private var message_im: String? = null
    /**
     * Raw bytes of the pending file attachment. Null or empty means no file is attached, and
     * `sendMessage` then sends `has_file` as "0".
     */
    private var fileBytes: ByteArray? = null
    private var fileName: String? = null
    private var fileMimetype: String? = null
    private var fileType: String? = null
    /**
     * Location attachment as "latitude,longitude", built from `location` in `showLocationInfo`.
     */
    private var geo: String? = null
    private var location: Location? = null

    companion object {
        private const val REQUEST_LOCATION_PERMISSION = 2
        /**
         * Activity request codes passed to `startActivityForResult` and matched in
         * `onActivityResult`. They are separate from the permission request codes.
         */
        val ATTACH_CAMERA = 1
        val ATTACH_FILE = 2
        val TYPE_PHOTO = "photo"
        val TYPE_VIDEO = "video"
        val TYPE_FILE = "file"
        val TYPE_LOCATION = "location"

        /**
         * The only factory shown. It sets the conversation id and starts with no attachment.
         */
        fun newInstance(message_im: String): MessageInfoFragment {
            return MessageInfoFragment().apply {
                this.message_im = message_im
                fileBytes = null
                fileName = ""
                fileMimetype = null
                fileType = null
                geo = null
                location = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message_info, container, false)
    }

    /**
     * Wires the header and back buttons to the activity's back handling. The paperclip, close,
     * camera, gallery and location buttons all route through the attach panel's own click
     * listener. The method ends with the first load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.window?.run {
            statusBarColor = ContextCompat.getColor(this@MessageInfoFragment.context!!, R.color.grey)
        }

        view?.findViewById<View>(R.id.ll_header)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activity?.onBackPressed()
                }
            })
        }

        // `callOnClick` runs the `ll_attach_file` listener below, so this toggles the panel rather
        // than always opening it.
        view?.findViewById<View>(R.id.iv_attach)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@MessageInfoFragment.view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
                }
            })
        }

        view?.findViewById<View>(R.id.iv_backstack)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activity?.onBackPressed()
                }
            })
        }

        // Flips the panel between VISIBLE and GONE. Every other button toggles the panel through
        // `callOnClick` on this view.
        view?.findViewById<View>(R.id.ll_attach_file)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    view?.visibility = if (view?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            })
        }

        view?.findViewById<View>(R.id.cv_close)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@MessageInfoFragment.view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
                }
            })
        }

        // The panel toggle runs before `callCamera`. Tapping this while the panel is open closes
        // it, and then the capture starts.
        view?.findViewById<View>(R.id.cv_camera)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@MessageInfoFragment.view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
                    callCamera()
                }
            })
        }

        view?.findViewById<View>(R.id.cv_gallery)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@MessageInfoFragment.view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    this@MessageInfoFragment.startActivityForResult(Intent.createChooser(intent, getString(R.string.select_item)), ATTACH_FILE)
                }
            })
        }

        view?.findViewById<View>(R.id.cv_location)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@MessageInfoFragment.view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
                    setupLocation()
                }
            })
        }

        reloadContent()
    }

    /**
     * Loads the conversation and its messages for `message_im`. On success it dismisses the
     * dialog, renders the data through `showInfo` and notifies `App` listeners with
     * `MainActivity.MESSAGE`. On failure it either hands a retry to `noInternet` or shows the
     * error text.
     */
    internal fun reloadContent() {
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        jobMate.execute(object : ShortJob<ChatInfoData?> {
            override fun execute(): ChatInfoData? {
                val response =
                    App.api.userMessages(im = message_im!!).execute()

                if (response.isSuccessful) {
                    return response.body()
                } else {
                    // A non-2xx error body is parsed as `Register`, and its `message` becomes the
                    // exception text that the fail handler toasts.
                    val error = Gson().fromJson(response.errorBody()?.string(), Register::class.java)
                    throw RuntimeException(error.message)
                }
            }
        })
            .done(object : Promise.OnDone<ChatInfoData?> {
                override fun onDone(data: ChatInfoData?) {
                    pd.dismiss()
                    showInfo(data!!)
                    App.notifyLoadListener(MainActivity.MESSAGE)
                }
            })
            .fail(object : Promise.OnFail {
                override fun onFail(e: Throwable) {
                    pd.dismiss()
                    // `noInternet` receives a lambda that re-runs this load. The toast appears
                    // only when `noInternet` returns false.
                    if (!noInternet(e) {
                            reloadContent()
                        })
                        Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Renders a loaded conversation. It does nothing if `info.data` is null. The header (title,
     * avatar) and the send target come from `chat[0]`, so at least one chat entry is expected.
     */
    private fun showInfo(info: ChatInfoData) {
        val data = info.data ?: return
        MainActivity.hideSoftKeyboard(activity!!)

        // Clearing the input here is what empties the text box after a successful send, because
        // `sendMessage` finishes by reloading.
        view?.findViewById<EditText>(R.id.et_message)?.setText("")
        view?.findViewById<TextView>(R.id.tv_title)?.setText(data.chat[0].name)
        Picasso.get()
            .load("https://chat-server.example" + data.chat[0].ava)
            .into(view?.findViewById<ImageView>(R.id.iv_image))

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler)
        recycler?.layoutManager = GridLayoutManager(activity!!, 1)
        // A one-column grid is used as a plain vertical list. The adapter gets this fragment so
        // its downloads can request permissions through it.
        recycler?.adapter = MessageInfoAdapter(
            this,
            activity!!)
            .setItems(data.messages)
        // Jumps to the last message, so the newest entry is visible after each load.
        recycler?.scrollToPosition(data.messages.size - 1)

        // Rebound on every load so the click sends to the `im` of the currently loaded `chat[0]`.
        view?.findViewById<View>(R.id.tv_send_message)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    sendMessage(data.chat[0].im)
                }
            })
        }

        // Re-syncs both attachment previews with the field state after the list is rebuilt.
        showLocationInfo()
        reloadAttachInfo()
    }

    /**
     * Shows or hides the location preview from `location`, and closes any pending location
     * progress dialog. With no location it clears `geo`. With a location it first drops any file
     * attachment, so the two never coexist, and then sets `fileType` and `geo`.
     */
    private fun showLocationInfo() {
        if (progressLocation.isShowing) {
            progressLocation.dismiss()
        }

        view?.findViewById<View>(R.id.ll_location_info)?.run { visibility = View.GONE }

        if (location == null) {
            geo = null
            return
        }

        // File fields are cleared and `reloadAttachInfo` is called before `fileType` becomes
        // `TYPE_LOCATION`. That call sees empty bytes and hides the file preview.
        fileBytes = null
        fileName = null
        fileMimetype = null
        fileType = null
        reloadAttachInfo()

        val location = location!!
        fileType = TYPE_LOCATION
        // Latitude comes first, for example 41.3 and 69.2 give "41.3,69.2". The adapter later
        // splits this string on the comma.
        geo = "${location.latitude},${location.longitude}"
        view?.findViewById<View>(R.id.ll_location_info)?.run { visibility = View.VISIBLE }
        // The static map takes `pt` as longitude first, so the order is reversed from `geo`.
        Picasso.get()
            .load("https://static-maps.yandex.ru/1.x/?l=map&pt=" +
                "${location.longitude},${location.latitude},pm2rdm&z=18")
            .into(view?.findViewById<ImageView>(R.id.iv_attach_location))

        view?.findViewById<View>(R.id.iv_location_update)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setupLocation()
                }
            })
        }

        // Removing the location clears every attachment field and re-enters this method, which
        // then takes the no-location branch and hides the preview.
        view?.findViewById<View>(R.id.iv_location_remove_attach)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    fileBytes = null
                    fileName = ""
                    fileMimetype = null
                    fileType = null
                    geo = null
                    this@MessageInfoFragment.location = null
                    showLocationInfo()
                }
            })
        }
    }

    /**
     * Sets the file preview's icon and label from `fileType`. It shows the preview only when
     * `fileBytes` is non-empty. If no type matches, the icon resource stays 0 and the label stays
     * empty.
     */
    private fun reloadAttachInfo() {
        var iconRes = 0
        var title = ""

        when {
            fileType == TYPE_PHOTO -> {
                iconRes = R.drawable.ic_message_photo
                title = getString(R.string.attached_photo)
            }

            fileType == TYPE_VIDEO || fileType == TYPE_FILE -> {
                iconRes = R.drawable.ic_message_gallery
                title = getString(R.string.attached_gallery)
            }

            fileType == TYPE_LOCATION -> {
                iconRes = R.drawable.ic_message_location
                title = getString(R.string.attached_location)
            }
        }

        // A non-empty file clears `location` and `geo`, so an attached file always wins over an
        // earlier location.
        if (fileBytes != null && fileBytes!!.isNotEmpty()) {
            view?.findViewById<View>(R.id.ll_file_info)?.run { visibility = View.VISIBLE }
            location = null
            geo = null
        } else {
            view?.findViewById<View>(R.id.ll_file_info)?.run { visibility = View.GONE }
        }

        view?.findViewById<ImageView>(R.id.iv_file_type)?.setImageResource(iconRes)
        view?.findViewById<TextView>(R.id.tv_file_name)?.text = title
        // The remove button resets all attachment fields and redraws. It does not touch the
        // location preview, which stays visible until `showLocationInfo` runs again.
        view?.findViewById<View>(R.id.iv_remove_attach)?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    fileBytes = null
                    fileName = ""
                    fileMimetype = null
                    fileType = null
                    geo = null
                    location = null
                    reloadAttachInfo()
                }
            })
        }
    }

    /**
     * Sends the typed text and the current attachment to `im`. The request runs only if there is
     * text, non-empty file bytes or a location. A missing `et_message` view throws before anything
     * is sent.
     */
    internal fun sendMessage(im: String) {
        val et_message = view?.findViewById<EditText>(R.id.et_message) ?: throw NullPointerException()
        val message = et_message.text.toString()

        // The nested checks return only when all three are absent. For example, empty text with a
        // location still sends.
        if (TextUtils.isEmpty(message)) {
            if (fileBytes == null || fileBytes!!.isEmpty()) {
                if (location == null) return
            }
        }

        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        pd.show()
        // Every field is a form-data part. `fileType`, `fileMimetype` and `geo` become null parts
        // when empty, and `has_file` is "1" or "0" to match whether a byte part is built.
        jobMate.execute(object : ShortJob<String?> {
            override fun execute(): String? {
                val im = RequestBody.create(MediaType.parse("multipart/form-data"), im)
                val message = RequestBody.create(MediaType.parse("multipart/form-data"), message)
                val has_file = RequestBody.create(MediaType.parse("multipart/form-data"), if (fileBytes != null && fileBytes!!.isNotEmpty()) "1" else "0")
                val fileType = if (TextUtils.isEmpty(fileType)) null else RequestBody.create(MediaType.parse("multipart/form-data"), fileType!!)
                val mimeType = if (TextUtils.isEmpty(fileMimetype)) null else RequestBody.create(MediaType.parse("multipart/form-data"), fileMimetype!!)
                val geo = if (TextUtils.isEmpty(geo)) null else RequestBody.create(MediaType.parse("multipart/form-data"), geo!!)
                // The byte part is named "file". "file.tmp" is used only when `fileName` is null.
                val part =
                    if (fileBytes == null || fileBytes!!.isEmpty()) null
                    else MultipartBody.Part.createFormData(
                        "file",
                        if (fileName != null) fileName else "file.tmp",
                        RequestBody.create(MediaType.parse("multipart/form-data"), fileBytes!!)
                    )

                val response = App.api.userSendMessages(im, message, has_file, fileType, mimeType, geo, part).execute()
                if (response.isSuccessful) {
                    return response.body()
                } else {
                    val error = Gson().fromJson(response.errorBody()?.string(), Register::class.java)
                    throw RuntimeException(error.message)
                }
            }
        })
            .done(object : Promise.OnDone<String?> {
                // After a successful send, all attachment state is dropped and the conversation is
                // reloaded, which redraws both previews and empties the input.
                override fun onDone(data: String?) {
                    pd.dismiss()
                    fileBytes = null
                    fileName = null
                    fileMimetype = null
                    fileType = null
                    geo = null
                    location = null
                    reloadContent()
                }
            })
            .fail(object : Promise.OnFail {
                override fun onFail(e: Throwable) {
                    pd.dismiss()
                    // A retry re-runs the whole send with the same `im`, reading the text box and
                    // attachment fields as they are at that moment.
                    if (!noInternet(e) {
                            sendMessage(im)
                        })
                        Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Stops result delivery from `jobMate` and closes the progress dialog when the fragment leaves
     * the screen.
     */
    override fun onStop() {
        super.onStop()
        jobMate.stopListening()
        pd.dismiss()
    }

    /**
     * Unregisters the location listener, which otherwise stays registered with the
     * `LocationManager` after a pending fix.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager?.removeUpdates(locationListener)
    }

    /**
     * Back first closes an open attach panel and reports the press as handled. Otherwise it defers
     * to `FilterFragment`.
     */
    override fun onBackPressed(): Boolean {
        if (view?.findViewById<View>(R.id.ll_attach_file)?.visibility == View.VISIBLE) {
            view?.findViewById<View>(R.id.ll_attach_file)?.callOnClick()
            return true
        } else return super.onBackPressed()
    }

    /**
     * Turns a camera capture or a picked document into the pending attachment, replacing any
     * location. The order is always `reloadAttachInfo` and then `showLocationInfo`. The second
     * call sees a null location, so it only hides the location preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ATTACH_CAMERA) {
            if (Activity.RESULT_OK == resultCode) {
                fileMimetype = "image/jpeg"
                fileType = TYPE_PHOTO
                // The camera wrote its output to `fileImage()` through `EXTRA_OUTPUT`, so the
                // bytes are read from that file rather than from the result intent.
                fileBytes = FileInputStream(fileImage()).use { readInputStream(it) }
                fileName = "image.jpeg"
                geo = null
                location = null
                // The captured photo is decoded, passed through `Util.resizeByMaximum` and
                // re-encoded with `Util.toBytes` before it is kept.
                fileBytes = Util.toBytes(Util.resizeByMaximum(Util.toBitmap(fileBytes), 1000), 90)
                reloadAttachInfo()
                showLocationInfo()
            }
        } else if (requestCode == ATTACH_FILE) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                try {
                    // Reset first, so a failed read inside this try leaves no stale file attached.
                    // Any exception is printed and swallowed.
                    fileBytes = null
                    val contentUri = data.data
                    if (contentUri != null) {
                        val inputStream = activity!!.contentResolver?.openInputStream(contentUri)
                        if (inputStream != null) {
                            fileBytes = inputStream.use { readInputStream(it) }

                            activity?.contentResolver?.run {
                                fileMimetype = getType(contentUri)
                                // The display name is queried only when the resolver reports a
                                // MIME type. Otherwise the name is "file.tmp".
                                fileName = if (fileMimetype == null) "file.tmp" else {
                                    var cursor: Cursor? = null
                                    try {
                                        cursor = query(contentUri, null, null, null, null)
                                        val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                        cursor?.moveToFirst()
                                        cursor?.getString(nameIndex!!)
                                    } finally {
                                        cursor?.close()
                                    }
                                }

                                // The type comes from a substring of the MIME type. For example,
                                // "image/png" becomes `TYPE_PHOTO`, "video/mp4" becomes
                                // `TYPE_VIDEO`, and "application/pdf" or null becomes `TYPE_FILE`.
                                fileType =
                                    if (fileMimetype != null && fileMimetype!!.contains("image")) TYPE_PHOTO
                                    else if (fileMimetype != null && fileMimetype!!.contains("video")) TYPE_VIDEO
                                    else TYPE_FILE

                                // Only photos are re-encoded through `Util`. Videos and other
                                // files are sent byte for byte.
                                if (fileType == TYPE_PHOTO)
                                    fileBytes = Util.toBytes(Util.resizeByMaximum(Util.toBitmap(fileBytes), 1000), 90)

                                geo = null
                                location = null
                                reloadAttachInfo()
                                showLocationInfo()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Copies the stream into memory in 1024-byte reads until `read` returns -1. For example, 2500
     * bytes are read as 1024, 1024 and 452, then -1 ends the loop. The caller closes the stream
     * through `use`.
     */
    private fun readInputStream(inputStream: InputStream): ByteArray? {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(1024)
        var bytesRead = 0
        while (bytesRead != -1) {
            bytesRead = inputStream.read(data)
            if (bytesRead != -1) {
                buffer.write(data, 0, bytesRead)
            }
        }
        return buffer.toByteArray()
    }

    // Hybrid method to check Location
    private var locationManager: LocationManager? = null
    /**
     * Gets a single location fix. The first update is stored and the listener unregisters itself.
     * Enabling a provider while registered restarts `setupLocation`.
     */
    private val locationListener = object : MyLocationListener() {
        override fun onProviderEnabled(provider: String?) {
            setupLocation()
        }

        // Removing updates here stops both GPS and network delivery, so later fixes do not
        // overwrite this one. `showLocationInfo` then dismisses `progressLocation`.
        override fun onLocationChanged(location: Location) {
            this@MessageInfoFragment.location = location
            locationManager?.removeUpdates(this)
            showLocationInfo()
        }
    }

    /**
     * Lazily created, like `pd`, because it needs the activity. It is shown while waiting for a
     * fix.
     */
    private val progressLocation: ProgressDialog by lazy {
        ProgressDialog(activity!!)
    }

    /**
     * Starts a location request. It returns early if the fragment is detached. If neither location
     * permission is held, it requests both and stops here, and `onRequestPermissionsResult` calls
     * it again. If neither provider is enabled, it offers the system location settings. Otherwise
     * it shows a cancelable progress dialog until a fix arrives.
     */
    private fun setupLocation() {
        if (activity == null) return
        // `return@run` leaves only this block when either permission is granted. The plain
        // `return` after the request exits the whole method.
        run {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) return@run

            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)
            return
        }

        // The service is looked up once and reused, so `onDestroy` and the cancel handler remove
        // updates from the same manager.
        if (locationManager == null) {
            locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        locationManager?.run {
            val gpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Min time 0 and distance 0 ask for updates as soon as possible. Each enabled provider
            // gets the same listener, and the first fix from either one ends both.
            if (gpsEnabled) requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
            if (networkEnabled) requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

            // With both providers off, no listener is registered. The dialog only plays a sound or
            // opens settings, and the user must pick location again afterwards.
            if (!gpsEnabled && !networkEnabled) {
                Dialog.alert()
                    .message(R.string.enable_location)
                    .negative(R.string.no, object : Command {
                        override fun apply() {
                            App.playSound()
                        }
                    })
                    .positive(R.string.open_setting, object : Command {
                        override fun apply() {
                            App.playSound()
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    })
                    .show(activity as Activity)
            } else {
                // Cancelling the dialog unregisters the listener, so a late fix does not attach a
                // location the user gave up on.
                progressLocation.setMessage(getString(R.string.please_wait))
                progressLocation.setCancelable(true)
                progressLocation.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface?) {
                        locationManager?.removeUpdates(locationListener)
                    }
                })
                progressLocation.show()
            }
        }
    }

    // File attach block
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The request codes 1, 3 and `REQUEST_LOCATION_PERMISSION` resume the camera, a pending
        // download and the location fix. Each one rechecks the live permission state instead of
        // reading `grantResults`.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                callCamera()
            }
        }

        // Resumes the download the adapter stored in `pending` when it asked for storage access
        // with code 3.
        if (requestCode == 3 && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            (view?.findViewById<RecyclerView>(R.id.recycler)?.adapter as? MessageInfoAdapter)?.run { pending?.let { startDownload(it) } }
        }

        // Either fine or coarse location is enough to continue, which matches the check in
        // `setupLocation`.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                setupLocation()
        }
    }

    /**
     * Fixed capture target in the public DCIM folder. `callCamera` writes to it and
     * `onActivityResult` reads it back, so each capture replaces the previous one.
     */
    fun fileImage() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "message.jpeg")

    /**
     * Launches the camera with `fileImage()` as output, but only if storage permissions are held
     * and some activity can handle the capture. Without the permissions it requests them with code
     * 1, and `onRequestPermissionsResult` calls this again.
     */
    private fun callCamera() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(activity!!.packageManager) != null) {
                // From API 23 the file is shared through the `FileProvider` authority. Older
                // versions pass a plain file URI.
                val destination =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) FileProvider.getUriForFile(
                        activity!!,
                        "com.dallevio.gta.provider",
                        fileImage()
                    ) else {
                        Uri.fromFile(fileImage())
                    }
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, destination)
                startActivityForResult(intent, ATTACH_CAMERA)
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }

    // Download files
    class MessageInfoAdapter(val fragment: MessageInfoFragment, val activity: Activity) :
        MyAdapter<ChatMessage>() {
        override fun onCreateViewHolder(v: ViewGroup, viewType: Int): MyHolder {
            return MyHolder(
                View.inflate(v.context, R.layout.message_info_item, null)
            )
        }

        /**
         * Fills one message row: the text, the date, an attachment label and icon from `fileType`,
         * the avatar, and a preview image for photos or locations. Tapping a row downloads
         * file-like attachments or opens a map for a location.
         */
        override fun onBindViewHolder(holder: MyHolder, index: Int) {
            val item = items[index]
            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.tv_title).text = item.message
            itemView.findViewById<TextView>(R.id.tv_date).text = item.created_at

            val iconRes: Int
            // `iconRes` is assigned in each branch of this `when`, so it is definitely set before
            // use. An unknown type gets 0 and an empty label.
            val title = when {
                item.fileType == TYPE_PHOTO -> {
                    iconRes = R.drawable.ic_message_photo
                    activity.getString(R.string.attached_photo)
                }

                item.fileType == TYPE_VIDEO || item.fileType == TYPE_FILE -> {
                    iconRes = R.drawable.ic_message_gallery
                    activity.getString(R.string.attached_gallery)
                }

                item.fileType == TYPE_LOCATION -> {
                    iconRes = R.drawable.ic_message_location
                    activity.getString(R.string.attached_location)
                }
                else -> {
                    iconRes = 0
                    ""
                }
            }

            // The attachment row is shown only when the server's `hasFile` string is exactly "1".
            itemView.findViewById<View>(R.id.ll_attach_detail)?.run {
                visibility = if (item.hasFile == "1") View.VISIBLE else View.GONE
            }
            itemView.findViewById<TextView>(R.id.tv_attach_text)?.text = title
            itemView.findViewById<ImageView>(R.id.iv_attach_icon)?.run {
                // With `iconRes` 0 the image view is left as it is.
                if (iconRes != 0) setImageResource(iconRes)
            }

            Picasso.get()
                .load("https://chat-server.example${item.ava}")
                .into(itemView.findViewById<ImageView>(R.id.iv_image))

            // The preview appears for a photo with a file path or a location with `geo`. It is
            // hidden in every other case.
            if (item.fileType == TYPE_PHOTO && !TextUtils.isEmpty(item.file)) {
                itemView.findViewById<View>(R.id.cv_attach_photo)?.run {
                    visibility = View.VISIBLE
                }

                Picasso.get()
                    .load("https://chat-server.example${item.file}")
                    .into(itemView.findViewById<ImageView>(R.id.iv_attach_photo))
            } else if (item.fileType == TYPE_LOCATION && !TextUtils.isEmpty(item.geo)) {
                itemView.findViewById<View>(R.id.cv_attach_photo)?.run {
                    visibility = View.VISIBLE
                }
                // `geo` is "latitude,longitude", so `geos[1]` is the longitude and `geos[0]` the
                // latitude. For example, "41.3,69.2" becomes `pt=69.2,41.3`.
                val geos = item.geo!!.split(",")
                Picasso.get()
                    .load("https://static-maps.yandex.ru/1.x/?l=map&pt=${geos[1]},${geos[0]},pm2rdm&z=18")
                    .into(itemView.findViewById<ImageView>(R.id.iv_attach_photo))
            } else {
                itemView.findViewById<View>(R.id.cv_attach_photo)?.run {
                    visibility = View.GONE
                }
            }

            // A null `fileType` is compared as an empty string, so rows without a type do nothing
            // on tap.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (listOf(TYPE_FILE, TYPE_PHOTO, TYPE_VIDEO).contains(item.fileType ?: "")) {
                        startDownload(item)
                    } else if (TYPE_LOCATION == item.fileType) {
                        if (!item.geo.isNullOrEmpty())
                                activity.startActivity(
                                    Intent(Intent.ACTION_VIEW,
                                        Uri.parse("geo:" + item.geo + "?q=" + item.geo + "(" + activity.getString(R.string.location) + ")"))
                                )
                    }
                }
            })
        }

        /** The file whose download waits for the storage permission. */
        internal var pending: ChatMessage? = null

        /**
         * Opens an attachment from Downloads if it already exists there, or enqueues it with
         * `DownloadManager`. It first needs both storage permissions. If either is missing, it
         * stores `item` in `pending` and asks the fragment for them with code 3.
         */
        internal fun startDownload(item: ChatMessage) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                pending = item
                fragment.requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 3
                )
                return
            }

            val url = "https://chat-server.example${item.file}"
            val uri = Uri.parse(url)
            // The local name is the last URL path segment. For example, a `file` ending in
            // "/docs/report.pdf" gives "report.pdf", so two attachments with the same last segment
            // share one local file.
            val index = url.lastIndexOf('/') + 1
            val filename = url.substring(index, url.length)

            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).mkdirs()

            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ), filename
            )

            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // An existing file is opened at once with the message's `mime`. If no app handles that
            // type, a toast is shown instead of a crash.
            if (file.exists()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(
                    FileProvider.getUriForFile(activity, "com.dallevio.gta.provider", file),
                    item.mime
                )
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.no_handler_for_this_type_file, Toast.LENGTH_LONG).show()
                }
            } else {
                // The download is restricted to mobile or Wi-Fi, never roaming, and lands in the
                // public Downloads folder under `filename`, which is where the existence check
                // above looks.
                val id = downloadManager.enqueue(
                    DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(
                            DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
                        )
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            filename
                        )
                )

                Toast.makeText(activity, R.string.download_begun, Toast.LENGTH_SHORT).show()
                // A receiver is registered on the activity for each download. It reacts only to
                // the completion broadcast whose id matches this download.
                activity.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                        try {
                            // Adds the finished file to the Downloads list with the `my_messages`
                            // title and the message text as its description. An
                            // `IllegalArgumentException` is printed and skipped.
                            downloadManager.addCompletedDownload(
                                activity.getString(R.string.my_messages), item.message, true,
                                item.mime, file.absolutePath, file.length(), true
                            )
                            Toast.makeText(activity, R.string.download_end, Toast.LENGTH_SHORT).show()
                        } catch (e: IllegalArgumentException) {
                            e.printStackTrace()
                        }

                        // The receiver unregisters itself after its own download completes,
                        // whether or not the add succeeded.
                        activity.unregisterReceiver(this)
                    }
                }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
        }
    }
}
