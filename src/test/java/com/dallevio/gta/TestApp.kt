package com.dallevio.gta

import com.squareup.picasso.Picasso
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The Application Robolectric creates for every test and for the start (robolectric.properties).
 * It does only what a device does and Robolectric doesn't: a native library directory for
 * Fresco's SoLoader, a fresh Picasso singleton for each new Application in the same sandbox, and
 * media that MediaPlayer can open (the splash sound).
 */
class TestApp : App() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = java.io.File("target/native-libs").absolutePath
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        super.onCreate()
    }
}
