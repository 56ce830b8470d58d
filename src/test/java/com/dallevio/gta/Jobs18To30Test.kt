/*
 * Tests the app's chat list, conversation attachments, forum, notification bell and push handling
 * end to end under Robolectric, signing in over App.api against one BackendServer started for the
 * whole class. Before each test, Robo's state is reset and Picasso's singleton is replaced by one
 * whose HTTP handler records every requested URL and returns a tiny bitmap, so image loads can be
 * checked without a network. Activities are built through controllers that are kept and destroyed
 * in reverse order after the test. Helpers find views inside the fragment in R.id.fl_content, wait
 * with Robo.idleUntil, and answer dialogs and permission requests the way the system would.
 */
package com.dallevio.gta

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dallevio.gta.datasource.Api
import com.dallevio.gta.firebase.MyFirebaseMessagingService
import com.dallevio.gta.ui.FormInfoFragment
import com.dallevio.gta.ui.MessageFragment
import com.dallevio.gta.ui.MessageInfoFragment
import com.dallevio.gta.ui.NewsInfoFragment
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FilterInputStream
import java.net.URL
import java.util.Collections

/**
 * J18 chats, J19 a conversation with attachments, J20 the forum, J28 notifications and the bell,
 * J30 push, signed in against the backend replacement. Accounts: 1 Алишер, 2 Дилшод,
 * 3 Chevrolet (chat with 1), 4 Toyota, 5 СТО Мастер (no chats); each test keeps to its own pairs.
 */
@RunWith(RobolectricTestRunner::class)
class Jobs18To30Test {
    /**
     * The server is shared by every test in the class, so each test keeps to its own account pairs
     * and leaves data the others do not read.
     */
    companion object {
        private lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun startServer() { server = Robo.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
        /**
         * Each value is a phone and a password joined by one space; signIn splits on that space,
         * so a value without one fails the destructuring.
         */
        val USERS = mapOf("1" to "+998901234567 secret1", "2" to "+998911112233 secret2", "3" to "+998712000001 dealer1",
            "4" to "+998712000002 dealer2", "5" to "+998712000003 service1")
    }

    /**
     * A getter rather than a stored value, because Robolectric creates a new Application for each
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled in launch order by launch; close walks it in reverse, so later activities are
     * destroyed before earlier ones.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /** Every image URL Picasso was asked for; the image hosts the code names are not reached. */
    private val images = Collections.synchronizedList(ArrayList<String>())

    @Before fun fresh() {
        Robo.fresh()
        // Picasso.setSingletonInstance throws if a singleton already exists, so the private static
        // field is cleared by reflection first.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Picasso.setSingletonInstance(Picasso.Builder(app).addRequestHandler(object : RequestHandler() {
            // Only http and https URIs come here; resource and file URIs still go to Picasso's own
            // handlers.
            override fun canHandleRequest(data: Request) = data.uri.scheme?.startsWith("http") == true
            override fun load(request: Request, networkPolicy: Int): Result {
                images.add(request.uri.toString())
                // A 4x4 bitmap is enough to give the target ImageView a non-null drawable, which
                // the avatar check waits for.
                return Result(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK)
            }
        }).build())
    }

    /** Destroys the activities, so App's static listener sets drop them. */
    @After fun close() = controllers.reversed().forEach { it.pause().stop().destroy() }

    /**
     * Wraps a plain string as a form-data request body, the type the App.api multipart parameters
     * take.
     */
    private fun part(s: String) = RequestBody.create(MediaType.parse("multipart/form-data"), s)

    /** Stores the login answer and the user, as the sign-in screen does; returns the header. */
    private fun signIn(id: String): String {
        // The !! fails fast on an id missing from USERS.
        val (phone, password) = USERS[id]!!.split(" ")
        // The login answer is stored in Api.register before userInfo is called, and
        // Api.oauth2Token is read only after both calls, so the returned header belongs to this
        // sign-in.
        Api.register = App.api.login(username = part(phone), password = part(password), fbToken = null).execute().body()
        Api.userInfo = App.api.userInfo().execute().body()
        return Api.oauth2Token
    }

    /**
     * The third part is "0" without a file and "1" with one. With a file, the name and type parts
     * are always "file" and "application/pdf", whatever the file is. The token default is read at
     * call time, so it is the account signed in last; the call must succeed.
     */
    private fun send(to: String, text: String, file: MultipartBody.Part? = null, token: String = Api.oauth2Token) = assertTrue(App.api.userSendMessages(
        part(to), part(text), part(if (file == null) "0" else "1"), file?.let { part("file") }, file?.let { part("application/pdf") }, null, file, token).execute().isSuccessful)

    /**
     * setup drives the activity through create, start and resume before it is returned; the
     * controller is kept for close.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /**
     * The fragment currently shown in fl_content, or null before any is added.
     */
    private fun content(a: FragmentActivity) = a.supportFragmentManager.findFragmentById(R.id.fl_content)

    /**
     * Throws when no content fragment or view exists yet, so callers use it only after a wait or a
     * row lookup.
     */
    private fun <T : View> find(a: FragmentActivity, id: Int) = content(a)!!.view!!.findViewById<T>(id)

    private fun recycler(a: FragmentActivity) = find<RecyclerView>(a, R.id.recycler)

    /**
     * Returns whether the text appeared before idleUntil gave up, so callers wrap it in
     * assertTrue.
     */
    private fun shows(a: Activity, text: String) = Robo.idleUntil { Robo.texts(a.window.decorView).any { it.contains(text) } }

    /** The row of the content's list that shows [text]. */
    private fun row(a: FragmentActivity, text: String): View {
        var found: View? = null
        assertTrue(text, Robo.idleUntil {
            // Keeps waiting while the content has no recycler yet, e.g. just after a fragment
            // switch.
            val r = content(a)?.view?.findViewById<RecyclerView>(R.id.recycler) ?: return@idleUntil false
            // lastOrNull picks the last matching child, so among rows with the same text the
            // lowest one wins. Only attached children are searched, so the row must be laid out on
            // screen.
            found = (0 until r.childCount).map(r::getChildAt).lastOrNull { v -> Robo.texts(v).any { it.contains(text) } }
            found != null
        })
        return found!!
    }

    /**
     * All texts of the latest dialog joined with "|", so a contains check matches any one of them.
     */
    private fun dialogText() = Robo.texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("|")

    /**
     * Casts to the AppCompat AlertDialog, so the latest dialog must be one; any other kind throws.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * The resource id the bell's drawable was created from, compared with ic_notification and
     * ic_notification2.
     */
    private fun bell(a: FragmentActivity) = shadowOf(find<ImageView>(a, R.id.iv_notification).drawable).createdFromResId

    private fun type(a: FragmentActivity, id: Int, text: String) = find<EditText>(a, id).setText(text)

    private fun tap(a: FragmentActivity, id: Int) = assertTrue(find<View>(a, id).performClick())

    /** An app on the device that answers [action]. */
    private fun handles(c: ComponentName, action: String) = shadowOf(app.packageManager).run {
        // The component must exist before an intent filter can be attached to it.
        addActivityIfNotPresent(c)
        // CATEGORY_DEFAULT is added because implicit activity intents resolve only to filters that
        // carry it.
        addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Answers the activity's pending permission request as the system does. */
    private fun answer(a: Activity, grant: Boolean): ShadowActivity.PermissionsRequest {
        // A request must be pending; with none, lastRequestedPermission is null and the next line
        // throws.
        val r = shadowOf(a).lastRequestedPermission
        // On a grant, the app's permissions are granted first, so permission checks made from the
        // callback agree with the result.
        if (grant) shadowOf(app).grantPermissions(*r.requestedPermissions)
        val results = IntArray(r.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Calls Activity's hidden dispatchRequestPermissionsResult with the framework's extras, so
        // the result is routed by request code to the activity or fragment that asked.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, a, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, r.requestCode), ClassParameter.from(Intent::class.java, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)))
        // The request is returned so tests can check what was asked and later compare identity to
        // prove no new request followed.
        return r
    }

    @Test
    fun j18ChatListShowsAvatarsNamesAndUnreadBadgesAndOpensTheConversation() {
        // Account 4 uploads an avatar and sends one message to account 1, which gives account 1
        // one unread chat with a picture.
        signIn("4")
        val avatar = MultipartBody.Part.createFormData("file", "toyota.jpg", RequestBody.create(MediaType.parse("image/jpeg"), ByteArray(64)))
        App.api.userUpdate(name = part(""), city_id = part(""), phone = part(""), birthday = part(""), file = avatar, password = null,
            password_confirm = null, ucard = null, fbToken = null, push = part("1")).execute()
        send("1", "Camry ещё продаётся?")
        signIn("1")
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.tv_my_messages).performClick()
        val toyota = row(main, "Toyota Ташкент")
        // One unsent-to-read message gives a visible badge with count "1".
        assertEquals(View.VISIBLE, toyota.findViewById<View>(R.id.cv_new_message).visibility)
        assertEquals("1", toyota.findViewById<TextView>(R.id.tv_new_message).text.toString())
        // The stored avatar keeps the uploaded file name behind a numeric prefix.
        assertTrue(Robo.idleUntil { images.any { it.matches(Regex("https://images.example/uploads/avatars/\\d+-toyota.jpg")) } })
        assertTrue(Robo.idleUntil { toyota.findViewById<ImageView>(R.id.iv_image).drawable != null })
        toyota.performClick()
        assertTrue(shows(main, "Camry ещё продаётся?"))
        // Opening the conversation marked it read, so the list shown on return has no badge.
        main.onBackPressed()
        // read now: the badge is gone
        assertTrue(Robo.idleUntil { content(main) is MessageFragment && row(main, "Toyota Ташкент").findViewById<View>(R.id.cv_new_message).visibility == View.GONE })

        // Account 5 has no chats, so its list must show the empty label.
        signIn("5")
        val empty = launch(MainActivity::class.java)
        // left while the list loads and come back to: it loads again
        Robo.leaveWhileLoading(server, controllers.last()) { empty.findViewById<View>(R.id.tv_my_messages).performClick() }
        assertTrue(Robo.idleUntil { content(empty)?.view?.findViewById<View>(R.id.tv_empty)?.visibility == View.VISIBLE })
        // The empty label goes with an adapter holding no rows.
        assertEquals(0, recycler(empty).adapter!!.itemCount)
    }

    @Test
    fun j19ConversationSendsTextPhotoFileAndLocationAndOpensThem() {
        signIn("1")
        val main = launch(MainActivity::class.java)
        // Launching MainActivity leaves a permission request pending. It is denied here, so the
        // location request later in the test is a new one.
        answer(main, false)
        main.findViewById<View>(R.id.tv_my_messages).performClick()
        row(main, "Chevrolet Авто Центр").performClick()
        assertTrue(shows(main, "Да, приезжайте на тест-драйв."))
        assertTrue(shows(main, "05.06.2024 11:20"))
        type(main, R.id.et_message, "Буду в субботу")
        tap(main, R.id.tv_send_message)
        assertTrue(shows(main, "Буду в субботу"))

        // a photo: the camera app writes into EXTRA_OUTPUT and answers RESULT_OK; one external
        // storage holds the public folders, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // Storage is granted up front, so attaching does not stop at a permission prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The camera app and the chooser are registered, so both implicit intents have a handler
        // on the shadow package manager.
        handles(ComponentName("com.example.camera", "com.example.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE)
        handles(ComponentName("android", "com.android.internal.app.ChooserActivity"), Intent.ACTION_CHOOSER)
        tap(main, R.id.iv_attach)
        tap(main, R.id.cv_camera)
        // nextStartedActivityForResult takes the request off the queue, and it keeps its request
        // code for receiveResult.
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        // The camera is told to write to DCIM/message.jpeg, which the next step fills as the
        // camera app would.
        assertTrue(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString().endsWith("/DCIM/message.jpeg"))
        // A 1600x1200 JPEG at that exact path, written before the result comes back.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "message.jpeg").outputStream()
            .use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The answer carries an empty Intent, so the photo can only come from the EXTRA_OUTPUT
        // file.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, Intent())
        assertEquals("Фото", find<TextView>(main, R.id.tv_file_name).text.toString())
        tap(main, R.id.tv_send_message)
        // The uploaded photo is stored as "image.jpeg" behind a numeric prefix and loaded through
        // Picasso.
        assertTrue(Robo.idleUntil { images.any { it.matches(Regex("https://chat-server.example/uploads/chat/\\d+-image.jpeg")) } })
        assertTrue(shows(main, "Фото"))

        // a file from ACTION_GET_CONTENT: a content URI the picker hands back, its stream telling
        // no bytes available before it is read
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val pdf = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "price.pdf")
        pdf.writeText("%PDF-1.4 прайс")
        tap(main, R.id.iv_attach)
        tap(main, R.id.cv_gallery)
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The authority must match the app's FileProvider, or getUriForFile throws.
        val picked = FileProvider.getUriForFile(app, "com.dallevio.gta.provider", pdf)
        // The later check that the download holds the whole text only passes if the upload read
        // the stream to its end rather than sizing it by available().
        shadowOf(app.contentResolver).registerInputStream(picked, object : FilterInputStream(pdf.inputStream()) { override fun available() = 0 })
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("Файл", find<TextView>(main, R.id.tv_file_name).text.toString())
        type(main, R.id.et_message, "Прайс-лист")
        tap(main, R.id.tv_send_message)
        // Waits until the sent file message appears with its text.
        row(main, "Прайс-лист")

        // the current location: permission asked, granted, then a fix and its static map
        val lm = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider must be enabled for the app's location request to register a listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap(main, R.id.iv_attach)
        tap(main, R.id.cv_location)
        assertTrue(answer(main, true).requestedPermissions.contains(ACCESS_FINE_LOCATION))
        // The fix is simulated only after a GPS listener exists; before that it would reach no
        // one.
        assertTrue(Robo.idleUntil { shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() })
        // With these values, the static map URL puts longitude first: pt=69.2797,41.3111, zoom 18.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.3111; longitude = 69.2797 })
        assertTrue(Robo.idleUntil { find<View>(main, R.id.ll_location_info).visibility == View.VISIBLE })
        assertTrue(images.contains("https://static-maps.yandex.ru/1.x/?l=map&pt=69.2797,41.3111,pm2rdm&z=18"))
        // The count before sending is the adapter position the location message will take.
        val sent = recycler(main).adapter!!.itemCount
        tap(main, R.id.tv_send_message)
        var mapRow: View? = null
        // findViewHolderForAdapterPosition stays null until that row is bound; the view is kept
        // for the next check.
        assertTrue(Robo.idleUntil { recycler(main).findViewHolderForAdapterPosition(sent)?.itemView.also { mapRow = it } != null })
        assertEquals(View.VISIBLE, mapRow!!.findViewById<View>(R.id.cv_attach_photo).visibility)

        // tapping the file downloads it, and once there opens it
        val dm = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        row(main, "Прайс-лист").performClick()
        assertEquals("Загрузка началась", ShadowToast.getTextOfLatestToast())
        // Scans ids 0 to requestCount and keeps the last one that has a request, the newest
        // download.
        val id = (0L..dm.requestCount).last { dm.getRequest(it) != null }
        val url = shadowOf(dm.getRequest(id)).uri.toString()
        assertTrue(url, url.matches(Regex("https://chat-server.example/uploads/chat/\\d+-price.pdf")))
        // The saved name is the URL's last segment, e.g. "<digits>-price.pdf".
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), url.substringAfterLast('/'))
        // The shadow DownloadManager fetches nothing, so the bytes are read from the test server
        // by swapping the host for server.url() and written where the download would land.
        saved.writeBytes(URL(url.replace("https://chat-server.example/", server.url())).readBytes())
        assertEquals("%PDF-1.4 прайс", saved.readText())
        // The broadcast carries the request's id, so the app's completion receiver can match it.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        assertTrue(Robo.idleUntil { ShadowToast.getTextOfLatestToast() == "Загрузка завершена" })
        // With the file now present, the same tap opens it instead of downloading it again.
        row(main, "Прайс-лист").performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals("application/pdf", open.type)
        assertTrue(open.data.toString().endsWith("/Download/" + saved.name))

        // tapping the location opens a geo: intent
        recycler(main).findViewHolderForAdapterPosition(sent)!!.itemView.performClick()
        // The geo URI puts latitude first, in both the path and the labelled query.
        assertEquals("geo:41.3111,69.2797?q=41.3111,69.2797(Местоположение)", shadowOf(main).nextStartedActivity.data.toString())
    }

    @Test
    fun permissionResultsKeepToTheirOwnRequestCodes() {
        signIn("2")
        // Account 2 sends account 4 a message that is a file alone, with empty text.
        send("4", "", MultipartBody.Part.createFormData("file", "act.pdf", RequestBody.create(MediaType.parse("application/pdf"), "%PDF")))
        signIn("4")
        val main = launch(MainActivity::class.java)
        answer(main, false)
        // Opens the conversation with account 2 directly, without going through the list.
        MainActivity.addContent(main, MessageInfoFragment.newInstance("2"))
        // storage asked before a download: granting it is no location answer
        row(main, "Файл").performClick()
        // The storage request is answered with a grant, after which the download starts.
        val storage = answer(main, true)
        assertTrue(storage.requestedPermissions.contains(WRITE_EXTERNAL_STORAGE))
        assertEquals("Загрузка началась", ShadowToast.getTextOfLatestToast())
        // Lets pending work run once; the condition never holds.
        Robo.idleUntil(1) { false }
        // The same request object means granting storage started no location request.
        assertTrue(shadowOf(main).lastRequestedPermission === storage)
        // location denied: asked once, not again
        tap(main, R.id.iv_attach)
        tap(main, R.id.cv_location)
        // The location request is answered with a denial.
        val location = answer(main, false)
        assertTrue(location.requestedPermissions.contains(ACCESS_FINE_LOCATION))
        Robo.idleUntil(1) { false }
        // After the denial no further request was made.
        assertTrue(shadowOf(main).lastRequestedPermission === location)
    }

    @Test
    fun j20ForumAskAnswerAndDeleteOwnAnswerAndQuestion() {
        signIn("1")
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.ll_form).performClick()
        // Question rows contain "№", so this waits for the list to load.
        row(main, "№")
        tap(main, R.id.ll_add_new_form)
        // Gives the ask dialog time to show.
        Robo.idleUntil(1) { false }
        val ask = ShadowDialog.getLatestDialog()
        ask.findViewById<EditText>(R.id.et_note).setText("Где поменять ремень ГРМ?")
        // The dialog's send control shares the id ll_add_new_form with the list's add button.
        ask.findViewById<View>(R.id.ll_add_new_form).performClick()
        val question = row(main, "Где поменять ремень ГРМ?")
        // After the first text, the row shows the author and an answer count of 0.
        assertEquals(listOf("Алишер Каримов", "Ответов: 0"), Robo.texts(question).drop(1))
        question.performClick()
        // endsWith allows a prefix in front of the question text on the detail screen.
        assertTrue(Robo.idleUntil { content(main) is FormInfoFragment && Robo.texts(main.window.decorView).any { it.endsWith("Где поменять ремень ГРМ?") } })
        // The delete control is visible because the signed-in account wrote the question.
        assertEquals(View.VISIBLE, find<View>(main, R.id.iv_delete).visibility)
        type(main, R.id.et_form_answer, "Сам отвечу: на Чиланзаре")
        tap(main, R.id.ll_add_new_form)
        val answer = row(main, "Сам отвечу: на Чиланзаре")
        answer.findViewById<View>(R.id.iv_remove).performClick()
        assertTrue(dialogText().contains("Вы действительно хотите удалить этот ответ?"))
        confirm()
        // After the answer is removed, the answer list is empty.
        assertTrue(Robo.idleUntil { recycler(main).adapter?.itemCount == 0 })

        tap(main, R.id.iv_delete)
        assertTrue(dialogText().contains("Вы действительно хотите удалить этот вопрос вместе с ответами?"))
        confirm()
        // Deleting the question returns to the question list, which no longer holds it.
        row(main, "№")
        assertTrue(Robo.texts(recycler(main)).none { it.contains("Где поменять ремень ГРМ?") })
    }

    @Test
    fun forumQuestionsAndAnswersLoadTheirNextPageAtTheEnd() {
        signIn("4")
        // 21 questions, so the first page of 20 cannot hold them all.
        repeat(21) { App.api.formNew(question = part("Вопрос $it")).execute() }
        val latest = App.api.formList(page = "1").execute().body()!!
        // The first question of page 1; the 21 answers go to it.
        val id = latest.data!![0].id
        repeat(21) { App.api.formAddAnsw(quest_id = id, answer = part("Ответ $it")).execute() }
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.ll_form).performClick()
        // The first page shows exactly 20 rows.
        assertTrue(Robo.idleUntil { recycler(main).adapter?.itemCount == 20 })
        // Scrolling to the last loaded row asks for the next page; the total then matches
        // meta.totalCount, seeded questions included.
        recycler(main).scrollToPosition(19)
        assertTrue(Robo.idleUntil { recycler(main).adapter?.itemCount == latest.meta!!.totalCount.toInt() })

        MainActivity.addContent(main, FormInfoFragment.newInstance(id))
        // the answers open at their end, which asks for page 2
        assertTrue(Robo.idleUntil { content(main) is FormInfoFragment && recycler(main).adapter?.itemCount == 21 })
    }

    @Test
    fun guestsAreAskedToSignInBeforeAskingOrAnswering() {
        // No signIn in this test, so the screens run as a guest.
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.ll_form).performClick()
        row(main, "№")
        tap(main, R.id.ll_add_new_form)
        Robo.idleUntil(1) { false }
        ShadowDialog.getLatestDialog().apply { findViewById<EditText>(R.id.et_note).setText("Вопрос гостя") }
            .findViewById<View>(R.id.ll_add_new_form).performClick()
        // Sending a question as a guest shows the sign-in prompt instead.
        assertTrue(dialogText().contains("только после входа"))

        MainActivity.addContent(main, FormInfoFragment.newInstance("1"))
        row(main, "5W-30 синтетика, проверено.")
        // A guest sees no delete control.
        assertEquals(View.GONE, find<View>(main, R.id.iv_delete).visibility)
        type(main, R.id.et_form_answer, "Ответ гостя")
        tap(main, R.id.ll_add_new_form)
        assertTrue(dialogText().contains("только после входа"))
        // The server still holds one answer, so the guest's answer was not posted.
        assertEquals(1, App.api.formInfo(form_id = "1", page = "1").execute().body()!!.data.answers!!.size)
    }

    @Test
    fun j28NotificationsListNewMessagesAndAnswersAndTheBellFollowsThem() {
        // Account 3's header is kept to send as that account later.
        val dealer = signIn("3")
        // Account 3 answers question 2, giving account 2 a forum notification.
        App.api.formAddAnsw(quest_id = "2", answer = part("У нас на Регистане")).execute()
        signIn("2")
        val main = launch(MainActivity::class.java)
        // The bell turns to ic_notification2 once notifications have loaded and are non-null.
        assertTrue(Robo.idleUntil { MainActivity.notification != null && bell(main) == R.drawable.ic_notification2 })
        tap(main, R.id.iv_notification)
        // forum rows alone: listed, and no empty label
        assertEquals(listOf("Новое на форуме", "Где в Самарканде недорогой шиномонтаж?", "1"), Robo.texts(row(main, "Самарканде")))
        // The list holds a forum row, so the empty label stays hidden.
        assertEquals(View.GONE, find<View>(main, R.id.tv_empty).visibility)

        // a message from the other account is unread here
        send("2", "Приезжайте на диагностику", token = dealer)
        // Going back and opening the bell again reloads the list with the new message.
        main.onBackPressed()
        tap(main, R.id.iv_notification)
        val message = row(main, "Chevrolet Авто Центр")
        // A message row shows its title, the sender and the unread count.
        assertEquals(listOf("Новое сообщение", "Chevrolet Авто Центр", "1"), Robo.texts(message))
        assertEquals(View.VISIBLE, message.findViewById<View>(R.id.cv_new_message).visibility)
        row(main, "Самарканде").performClick()
        assertTrue(shows(main, "У нас на Регистане"))
        main.onBackPressed()
        row(main, "Chevrolet Авто Центр").performClick()
        assertTrue(shows(main, "Приезжайте на диагностику"))
        // both read: the bell goes back to plain
        assertTrue(Robo.idleUntil { MainActivity.notification == null })
        main.onBackPressed()
        main.onBackPressed()
        // Two back presses return to the screen holding the bell, now plain again.
        assertTrue(Robo.idleUntil { content(main)?.view?.findViewById<View>(R.id.iv_notification) != null && bell(main) == R.drawable.ic_notification })
    }

    /** A message as FCM hands it on; [sinceLast] ms after the last one (0: long after). */
    private fun push(title: String?, vararg data: Pair<String, String>, sinceLast: Long = 0L) {
        // Sets the service's static lastTime: 0 stands for long ago, otherwise now minus
        // sinceLast, as if the last push came that many ms earlier.
        MyFirebaseMessagingService::class.java.getDeclaredField("lastTime").apply { isAccessible = true }
            .setLong(null, if (sinceLast == 0L) 0L else System.currentTimeMillis() - sinceLast)
        val b = Bundle()
        data.forEach { b.putString(it.first, it.second) }
        // The gcm.n.* keys make RemoteMessage carry a notification part; without a title the
        // message is data only.
        if (title != null) mapOf("gcm.n.e" to "1", "gcm.n.title" to title, "gcm.n.body" to "<b>GTA</b>").forEach { b.putString(it.key, it.value) }
        // The service is created and its handler called directly, as FCM delivery would.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(b))
    }

    /**
     * A getter, so each read fetches the shadow for the current application.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun j30PushPostsANotificationWhoseTapOpensTheConversation() {
        signIn("1")
        val main = launch(MainActivity::class.java)
        push("Новое сообщение", "type" to "message", "im" to "3")
        // The push is posted under id 1000.
        val posted = notifications.getNotification(1000)!!
        assertEquals("Новое сообщение", posted.extras.getString("android.title"))
        // The body "<b>GTA</b>" is shown as plain "GTA", tags removed.
        assertEquals("GTA", posted.extras.getCharSequence("android.text").toString())
        // Sending the content PendingIntent brings up the conversation in the running activity.
        posted.contentIntent.send()
        assertTrue(Robo.idleUntil { content(main) is MessageInfoFragment })
        assertTrue(shows(main, "Да, приезжайте на тест-драйв."))
    }

    @Test
    fun pushShowsANotificationOnlyWithItsPayloadWithPushOnAndNotTwiceASecond() {
        signIn("1")
        launch(MainActivity::class.java)
        val loads = ArrayList<String>()
        // Records the type App reports for each push, whether or not a notification is shown.
        val listener: (String) -> Unit = { loads.add(it) }
        App.addLoadListener(listener)
        // No title means no notification, but the data still reaches the load listeners.
        push(null, "type" to "message", "im" to "3")
        // Push turned off: the news push posts nothing.
        Api.enablePush = false
        push("Новости", "type" to "news", "news_id" to "1")
        assertTrue(notifications.allNotifications.isEmpty())
        Api.enablePush = true
        // 500 ms after the last push, the notification is held back.
        push("Новости", "type" to "news", "news_id" to "1", sinceLast = 500)
        assertTrue(notifications.allNotifications.isEmpty())
        // 1500 ms after the last push, one notification is posted.
        push("Новости", "type" to "news", "news_id" to "1", sinceLast = 1500)
        assertEquals(1, notifications.allNotifications.size)
        Robo.idleUntil(1) { false }
        App.removeLoadListener(listener)
        // Four pushes give three load events, two of them news; the check does not tell which news
        // push went unreported.
        assertEquals(listOf("message", "news", "news"), loads)
    }

    @Test
    fun launchExtrasPassThroughIntroActivityToTheOpenScreen() {
        signIn("1")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A launcher intent carrying push extras, as a notification tap would deliver it.
        val intro = launch(IntroActivity::class.java, Intent(launcher).putExtra("type", "news").putExtra("news_id", "2"))
        // MainActivity is built from the intent IntroActivity started, so only extras it passed on
        // can reach it.
        val main = launch(MainActivity::class.java, shadowOf(intro).nextStartedActivity)
        assertTrue(Robo.idleUntil { content(main) is NewsInfoFragment })
        assertTrue(shows(main, "Открыт новый платный паркинг"))

        val intro2 = launch(IntroActivity::class.java, Intent(launcher).putExtra("type", "message").putExtra("im", "3"))
        val main2 = launch(MainActivity::class.java, shadowOf(intro2).nextStartedActivity)
        assertTrue(shows(main2, "Chevrolet Авто Центр"))
        assertTrue(content(main2) is MessageInfoFragment)
    }

    @Test
    fun aTapWhileTheSplashIsOpenShowsTheListThere() {
        signIn("1")
        val intro = launch(IntroActivity::class.java)
        // Notifies the message listener while only the splash screen is open.
        App.notifyMessageListener("")
        // The splash itself shows the message list in its fl_content.
        assertTrue(Robo.idleUntil { content(intro) is MessageFragment })
        row(intro, "Chevrolet Авто Центр")
    }
}
