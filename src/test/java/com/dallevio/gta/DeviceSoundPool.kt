package com.dallevio.gta

import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.FileDescriptor

/**
 * What a device does and Robolectric doesn't: SoundPool.load(AssetFileDescriptor) gives the asset a
 * sound id (Robolectric's native _load answers 0, so App.playSound would play nothing). The sound is
 * known to ShadowSoundPool as the path "fd:<length>".
 */
@Implements(SoundPool::class)
class DeviceSoundPool : ShadowSoundPool() {
    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int = load("fd:$length", priority)
}
