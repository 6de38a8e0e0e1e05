package com.alnetec.loopmaker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.keyboardloopmaker.KeyboardLoopMaker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files

/**
 * Plays the host's part: starts activities as the system would, answers permission requests and
 * follows each activity that the app starts.
 */
object AppHost {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The synth stand-in's log (SYNTH_LOG, set by the build). */
    private val synthLog = File(System.getenv("SYNTH_LOG") ?: "synth.log")

    /** Starts the launcher and follows the app to its first screen. */
    fun start(): Activity {
        // The device's /data/data/<package> is the app's data folder; the app names it relative
        // to the root, which is the working directory here.
        val data = File("data/data/${RuntimeEnvironment.getApplication().packageName}").toPath()
        Files.createDirectories(data.parent)
        Files.deleteIfExists(data)
        Files.createSymbolicLink(data, RuntimeEnvironment.getApplication().dataDir.toPath())
        var activity: Activity = launch(Intent(RuntimeEnvironment.getApplication(), KeyboardLoopMaker::class.java))
        while (true) activity = follow() ?: return activity
    }

    /** Builds and resumes the activity an intent names, granting what it asks for. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null) {
            app.grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Launches the next activity the app started, or null when there is none. */
    fun <T : Activity> follow(): T? =
        generateSequence { app.nextStartedActivity }.firstOrNull { it.component != null }?.let { launch(it) }

    /** Marks the synth log; [synthSince] returns the calls after the mark. */
    fun synthMark(): Long = synthLog.length()

    fun synthSince(mark: Long): List<String> =
        if (!synthLog.exists()) emptyList()
        else synthLog.readBytes().let { String(it, (mark.toInt()), it.size - mark.toInt()) }.lines().filter { it.isNotEmpty() }

    /** The rows a list shows now, laid out as the screen would. */
    fun rows(activity: Activity, listId: Int): List<View> {
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Drags a seek bar to [value] and lets go, as a finger would. */
    fun drag(bar: SeekBar, value: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = value
        listener.onProgressChanged(bar, value, true)
        listener.onStopTrackingTouch(bar)
        ShadowLooper.idleMainLooper()
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
