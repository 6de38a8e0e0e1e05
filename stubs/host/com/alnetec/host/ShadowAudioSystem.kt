/*
 * Stand-in for the device's audio output, for the Robolectric host: a shadow of
 * android.media.AudioSystem that reports an output sample rate and a buffer size, so that
 * AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE / _FRAMES_PER_BUFFER) returns numbers as
 * on a device. Registered in src/test/resources/robolectric.properties.
 */
package com.alnetec.host

import android.media.AudioSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = AudioSystem::class, isInAndroidSdk = false)
class ShadowAudioSystem {
    companion object {
        @JvmStatic
        @Implementation
        fun getPrimaryOutputSamplingRate(): Int = 48000

        @JvmStatic
        @Implementation
        fun getPrimaryOutputFrameCount(): Int = 240
    }
}
