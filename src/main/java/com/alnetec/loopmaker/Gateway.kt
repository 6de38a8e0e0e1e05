/*
 * Starts the shared loop-maker engine once the storage permission request returns, then routes to
 * a first screen chosen by Config.APP_NAME. onCreate only asks for permission, and
 * onRequestPermissionsResult calls startApp whether or not it was granted. startApp stores the
 * landscape display size, copies the SoundFont asset into internal storage, reads the audio
 * settings, initializes the Sequencer's synth, creates the external folder and launches the next
 * activity. The companion fields stay readable by other screens after this activity finishes.
 */
package com.alnetec.loopmaker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.database.DBHelper
import com.alnetec.loopmaker.support.setting.PrefsHandler
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.FluidSynth

import java.io.File

import okio.Okio

class Gateway : AppCompatActivity() {

    /**
     * Request code that ties the permission request in onCreate to its result callback.
     */
    private val dirPermission: Int = 1

    /**
     * Audio parameters; these initial values are replaced by getRhinoValues before the engine is
     * initialized.
     */
    private var rhinoSampleRate: Int = 48000
    private var useDeviceBuffer: Boolean = true
    private var rhinoBufferSize: Int = 192
    private var customAudioApi: Int = FluidSynth.apiAAudio
    private var deviceBufferSize: Int = 192
    private var customBufferSize: Int = 192

    /** Returns [width, height] of the display (landscape: width ≥ height). */
    private fun getFullSize(): IntArray {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        // Puts the larger side first regardless of rotation, e.g. a 1080x2340 portrait reading
        // returns [2340, 1080].
        return if (w > h) intArrayOf(w, h) else intArrayOf(h, w)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Permission is requested in every branch, so startApp is reached only through
        // onRequestPermissionsResult.
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), dirPermission)
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), dirPermission)
            }
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), dirPermission)
        }
    }

    private fun startApp() {
        WIDTH = getFullSize()[0]
        HEIGHT = getFullSize()[1]

        AdHelper().initAppId(this)

        DBHelper(this)

        // The synth is given a file path, so the asset is copied into internal storage only when
        // absent; later launches reuse the existing copy, and use closes both streams even if the
        // copy throws.
        val file = File(filesDir, Config.soundFile)
        if (!file.exists()) {
            Okio.source(assets.open(Config.soundFile)).use { fileSource ->
                Okio.buffer(Okio.sink(file)).use { bufferedSink ->
                    bufferedSink.writeAll(fileSource)
                }
            }
        }

        // Must run before initAudioEngine, which takes the sample rate and buffer size this call
        // sets.
        getRhinoValues()
        Sequencer()
        Sequencer.mainInst = Config.mainInst
        Sequencer.soundFont = Config.soundFont

        Sequencer.FLUID_SYNTH.initAudioEngine(rhinoSampleRate, rhinoBufferSize, customAudioApi)
        // Loads the SoundFont from the copied file, so it depends on the copy step above.
        Sequencer.FLUID_SYNTH.initFluidSynth(file.absolutePath)

        storageDir(Config.storageDir)

        // Each branch finishes Gateway after launching; the keyboard variant sets
        // "keyboardloopmaker", which matches no case and falls through to PlayerSequence.
        when (Config.APP_NAME) {
            "drumloopmaker" -> {
                startActivity(Intent(this, DrumSequence::class.java))
                finish()
            }
            "chord" -> {
                startActivity(Intent(this, Progression::class.java))
                finish()
            }
            "chordplayer" -> {
                startActivity(Intent(this, PlayerSong::class.java))
                finish()
            }
            else -> {
                startActivity(Intent(this, PlayerSequence::class.java))
                finish()
            }
        }
    }

    /**
     * Initialize [useDeviceBuffer], [customBufferSize], [customAudioApi],
     * [rhinoSampleRate], [deviceBufferSize], [rhinoBufferSize]
     */
    private fun getRhinoValues() {
        val storedValues = PrefsHandler(this)

        // Stored preferences with defaults: device buffer on, custom size 192, audio API 0.
        useDeviceBuffer = storedValues.optionSetting.getBoolean("useDeviceBuffer", true)
        customBufferSize = storedValues.optionSetting.getInt("customBufferSize", 192)
        customAudioApi = storedValues.optionSetting.getInt("customAudioApi", FluidSynth.apiAAudio)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        rhinoSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE).toInt()
        deviceBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER).toInt()
        // Example: if the device reports 240 frames and useDeviceBuffer is true, the engine gets
        // 240; if it is false, it gets customBufferSize, which is 192 unless changed.
        rhinoBufferSize = if (useDeviceBuffer) deviceBufferSize else customBufferSize
    }

    /**
     * Initialize [STORAGE_DIR] with a custom directory name.
     */
    private fun storageDir(folderName: String) {
        // An empty name skips setup, leaving the lateinit STORAGE_DIR unset, so any read of it
        // throws UninitializedPropertyAccessException.
        if (folderName.isNotEmpty()) {
            STORAGE_DIR = File(Environment.getExternalStorageDirectory().absolutePath, folderName)
            if (!STORAGE_DIR.exists()) STORAGE_DIR.mkdirs()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == dirPermission) {
            // An empty result array, as when the request is cancelled, is treated as a denial;
            // either way the app still starts.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                RhinoToast.rhinoToast(
                    this, RToast.WARNING,
                    "This app needs permission to use external storage for saving your works.")
            }
            startApp()
        }
    }

    companion object {
        /** Display WIDTH. */
        var WIDTH: Int = 0

        /** Display HEIGHT. */
        var HEIGHT: Int = 0

        /**
         * App directory on external storage.
         */
        lateinit var STORAGE_DIR: File
    }
}
