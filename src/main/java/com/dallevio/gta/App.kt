/*
 * Performs one-time process setup and exposes shared state through the companion object.
 * attachBaseContext stores the raw context, then onCreate sets instance. It wires crash reporting
 * and dialogs, then builds one OkHttp client with custom TLS and hostname checks that Retrofit and
 * Picasso share. It also initialises Fresco, the notification channel, text-to-speech and a sound
 * pool. Four listener sets act as a simple event bus; all dispatch except news listeners is posted
 * to the main looper. api and baseContext throw until onCreate and attachBaseContext have run.
 */
package com.dallevio.gta

import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import com.dallevio.gta.common.LocaleHelper
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.backends.pipeline.Fresco
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.fabric.sdk.android.Fabric
import java.io.IOException
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.cert.CertificateException
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import uz.mold.dialog.DialogApi

open class App : Application() {
    /**
     * Runs before onCreate, so baseContext is readable from here on. The stored context is the
     * unwrapped one, while super receives whatever LocaleHelper.setLocale returns.
     */
    override fun attachBaseContext(base: Context) {
        mBaseContext = base
        super.attachBaseContext(LocaleHelper.setLocale(base))
    }

    override fun onCreate() {
        super.onCreate()

        // Must precede playSound below, because the lazy soundId reads instance.assets, and an
        // unset lateinit throws UninitializedPropertyAccessException.
        instance = this

        Fabric.with(this, Crashlytics())

        DialogApi.init(this)

        // This is a static switch, so it affects every HttpURLConnection in the process, not just
        // this client.
        HttpURLConnection.setFollowRedirects(false)
        // The four 30-second timeouts apply even when nuke falls back to a plain builder after a
        // TLS setup failure.
        val builder = nuke().apply {
            callTimeout(30, TimeUnit.SECONDS)
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }
        // The same client instance goes to Retrofit and Picasso, so both get identical TLS,
        // hostname and timeout rules.
        val client = builder.build()

        // The base URL comes from the JVM system property gta.baseUrl when present. Scalars is
        // registered before Gson, so String bodies are handled as plain text before Gson is
        // consulted.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("gta.baseUrl", "http://api.autoservice.example"))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // mApi stays null until this line, so App.api throws before onCreate reaches here.
        mApi = retrofit.create(Api::class.java)

        Picasso.setSingletonInstance(Picasso.Builder(this).downloader(OkHttp3Downloader(client)).build())

        Fresco.initialize(this)

        // The NotificationChannel and group APIs only exist from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotifyChannel(this)
        }

        // Posting defers creation, and engine init is asynchronous anyway, so textToSpeech is null
        // for a while and callers must null-check it.
        Handler(Looper.getMainLooper()).post {
            textToSpeech = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.SUCCESS) return@OnInitListener

                @Suppress("DEPRECATION")
                val result = textToSpeech!!.setLanguage(Locale("ru"))
                // A missing or unsupported Russian voice is only logged; the engine is kept either
                // way.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    println("The Language is not supported!")
                } else {
                    println("Language Supported.")
                }

                Log.i("GEO", "Initialization success.")
            })
        }

        playSound()

    }

    /**
     * Assigned from the runnable posted in onCreate, never directly.
     */
    var textToSpeech: TextToSpeech? = null

    /**
     * Returns a builder whose TLS first validates the server chain against the platform CA store,
     * then checks the leaf certificate's dates. Its hostname verifier accepts a host only if the
     * name contains one of the listed substrings and also passes OkHostnameVerifier. The same
     * factory and verifier become process-wide HttpsURLConnection defaults. Any exception yields a
     * plain builder, although the defaults may already be installed if the failure comes late.
     */
    private fun nuke(): OkHttpClient.Builder {
        return try {
            // Platform trust manager used to validate the server chain
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system default CA certificates.
            trustManagerFactory.init(null as KeyStore?)
            // first throws NoSuchElementException if no X509TrustManager exists; the catch below
            // handles it.
            val defaultTrustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager

            val trustAllCerts = object : X509TrustManager {
                @SuppressLint("TrustAllX509TrustManager")
                @Throws(CertificateException::class)
                override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                    try {
                        // Only certs[0] is date-checked. An empty array throws IndexOutOfBounds,
                        // which also becomes a CertificateException.
                        certs[0].checkValidity()
                    } catch (e: Exception) {
                        throw CertificateException("Certificate not valid or trusted.")
                    }

                }

                @Throws(CertificateException::class)
                override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                    // Chain failures propagate unchanged; the validity re-check runs only after
                    // the chain passes.
                    defaultTrustManager.checkServerTrusted(certs, authType)
                    try {
                        certs[0].checkValidity()
                    } catch (e: Exception) {
                        throw CertificateException("Certificate not valid or trusted.")
                    }

                }

                override fun getAcceptedIssuers(): Array<X509Certificate?> {
                    return arrayOf()
                }
            }

            // Create an ssl socket factory with our trust manager
            val sslContext = SSLContext.getInstance("SSL")
            // Null key managers mean no client certificate is presented.
            sslContext.init(null, arrayOf<TrustManager>(trustAllCerts), SecureRandom())
            val sslSocketFactory = sslContext.socketFactory

            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)
            // Matching uses contains, not suffix. For example, a.vroom.example passes the first
            // test but must still match its certificate. A host containing none of the substrings,
            // such as the default base URL host, is rejected regardless of its certificate.
            HttpsURLConnection.setDefaultHostnameVerifier { hostname, session ->
                println(hostname)
                (hostname.contains("clients4.google.com", ignoreCase = true)
                        || hostname.contains("vroom", ignoreCase = true)
                        || hostname.contains("yandex", ignoreCase = true)
                        || hostname.contains("crashlytics", ignoreCase = true)
                        || hostname.contains("maps.googleapis.com", ignoreCase = true))
                        && OkHostnameVerifier.INSTANCE.verify(hostname, session)
            }

            val builder = OkHttpClient.Builder()
            // OkHttp needs the trust manager alongside the factory to build its certificate chain
            // cleaner.
            builder.sslSocketFactory(sslSocketFactory, trustAllCerts)
            builder.hostnameVerifier { hostname, session ->
                println(hostname)
                (hostname.contains("clients4.google.com", ignoreCase = true)
                        || hostname.contains("vroom", ignoreCase = true)
                        || hostname.contains("yandex", ignoreCase = true)
                        || hostname.contains("crashlytics", ignoreCase = true)
                        || hostname.contains("maps.googleapis.com", ignoreCase = true))
                        && OkHostnameVerifier.INSTANCE.verify(hostname, session)
            }
            builder
        } catch (e: Exception) {
            e.printStackTrace()
            return OkHttpClient.Builder()
        }
    }

    /**
     * Reuses a channel already registered under the id, or else creates a high-importance one.
     * Settings are then applied and registered. The system ignores most setting changes on an
     * existing channel. The id is returned for building notifications.
     */
    fun createNotifyChannel(ctx: Context): String {
        val channelId = ctx.getString(R.string.notification_channel)
        val name = "PUSH-" + getString(R.string.notification)
        val notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = notifyManager.getNotificationChannel(channelId)
                ?: NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)

        // Pattern values alternate between wait and vibrate, so this is 500 ms delay, then 500 ms
        // vibration.
        channel.vibrationPattern = longArrayOf(500, 500)

        // Настройка индикации непрочитанного сообщения
        channel.lightColor = Color.BLUE
        // Включить индикатор
        channel.canShowBadge()
        channel.enableLights(true)

        // Уровень доступности сообщений на заблокированном экране
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // Must equal the id of the group created below. The group is registered before the channel
        // so the reference resolves.
        channel.group = "1"
        val mGroup = NotificationChannelGroup("1", getString(R.string.notification))
        notifyManager.createNotificationChannelGroup(mGroup)

        // Создаем канал
        notifyManager.createNotificationChannel(channel)
        return channelId
    }

    companion object {

        private var mApi: Api? = null

        val api: Api
            get() = mApi!!

        lateinit var instance: App
            private set

        private var mBaseContext: Context? = null

        val baseContext: Context
            get() = mBaseContext!!

        /**
         * Because this is a HashSet, adding the same lambda instance twice keeps one entry.
         * Removal needs that same instance; an identical lambda literal written again will not
         * match.
         */
        private val mNewsNotify: HashSet<(newId: String) -> Unit> = HashSet()
        fun addNewsListener(listener: ((newId: String) -> Unit)) {
            mNewsNotify.add(listener)
        }

        fun removeNewsListener(listener: ((newId: String) -> Unit)) {
            mNewsNotify.remove(listener)
        }

        /**
         * Unlike the other notifiers, news listeners run synchronously on the caller's thread. A
         * throwing listener is logged and the rest still run, and then change listeners are posted
         * to the main thread.
         */
        fun notifyNewsListener(newId: String) {
            for (l in mNewsNotify) {
                try {
                    l.invoke(newId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            notifyChangeListener()
        }

        private val messageNotify: HashSet<(newId: String) -> Unit> = HashSet()
        fun addMessageListener(listener: ((messageId: String) -> Unit)) {
            messageNotify.add(listener)
        }

        fun removeMessageListener(listener: ((messageId: String) -> Unit)) {
            messageNotify.remove(listener)
        }

        /**
         * Message listeners and the follow-up change notification run in one main-thread runnable,
         * so message listeners always finish first.
         */
        fun notifyMessageListener(im: String) {
            Handler(Looper.getMainLooper()).post {
                for (l in messageNotify) {
                    try {
                        l.invoke(im)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                notifyChangeListener()
            }
        }

        private val mChangeListener: HashSet<() -> Unit> = HashSet()
        fun addChangeListener(listener: (() -> Unit)) {
            mChangeListener.add(listener)
        }

        fun removeChangeListener(listener: (() -> Unit)) {
            mChangeListener.remove(listener)
        }

        fun notifyChangeListener() {
            Handler(Looper.getMainLooper()).post {
                for (l in mChangeListener) {
                    try {
                        l.invoke()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        internal var mLoadListener = HashSet<((String) -> Unit)>()

        fun addLoadListener(listener: (String) -> Unit) {
            mLoadListener.add(listener)
        }

        fun removeLoadListener(listener: (String) -> Unit) {
            mLoadListener.remove(listener)
        }

        fun notifyLoadListener(type: String) {
            Handler(Looper.getMainLooper()).post {
                for (l in mLoadListener) {
                    try {
                        l.invoke(type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Created on first access with at most 3 simultaneous streams on the music stream.
         */
        val mSoundPool: SoundPool by lazy { SoundPool(3, AudioManager.STREAM_MUSIC, 0) }

        /**
         * load returns a positive sound id; a missing asset gives -1, which playSound's guard
         * skips.
         */
        val soundId: Int by lazy {
            try {
                mSoundPool.load(instance.assets.openFd("sound_btn.mp3"), 1)
            } catch (e: IOException) {
                e.printStackTrace()
                -1
            }
        }

        fun playSound() {
            try {
                if (soundId > 0) {
                    // Full left and right volume, priority 1, loop 0 for a single play, rate 1.0
                    // for normal speed.
                    mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
