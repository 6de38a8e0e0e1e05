package com.alnetec.loopmaker.drum

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.DrumSeqChaser
import com.alnetec.sequencer.infor.PlayInfor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.RandomAccessFile

/** Drum note numbers of the grid rows used in the tests. */
const val KICK = 36
const val SNARE = 38
const val HAT = 42

/**
 * Starts the drum screens as the host does in this app (after the app's own start, by an Intent
 * that names the drum instrument) and drives their views as a person would.
 */
object DrumScreens {
    private val app get() = RuntimeEnvironment.getApplication()

    fun sequence(): DrumSequence {
        AppHost.start()
        return AppHost.launch(Intent(app, DrumSequence::class.java).putExtra("instrument", "drum"))
    }

    fun song(): DrumSong = AppHost.launch(Intent(app, DrumSong::class.java).putExtra("instrument", "drum"))

    /** A song screen with two saved loops to place: "Beat" (section A) and "Fill" (section B). */
    fun songWithLoops(): DrumSong {
        val seq = sequence()
        seq.slot(1, 1, 0, KICK).performClick()
        seq.slot(1, 3, 0, SNARE).performClick()
        saveLoop(seq, "A", "Beat")
        seq.slot(1, 2, 0, HAT).performClick()
        seq.slot(1, 4, 0, HAT).performClick()
        saveLoop(seq, "B", "Fill")
        return song()
    }

    fun DrumSequence.slot(bar: Int, beat: Int, tick: Int, key: Int): Button =
        drumInput.inputTable.findViewWithTag(DrumSeqChaser(bar, beat, tick, key))

    fun DrumSequence.hit(bar: Int, beat: Int, tick: Int, key: Int): PlayInfor? = samplePattern[BarChaser(bar, beat, tick)]?.get(key)

    fun DrumSong.bar(n: Int): EditText = findViewById<View>(R.id.chordTable).findViewWithTag(BarChaser(n, 1, 0))

    /** A finger down and up on the view. */
    fun tap(v: View) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2f, 2f, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Saves the loop on the screen through the save button's category panel (Rock / Straight). */
    fun saveLoop(a: DrumSequence, section: String, name: String) {
        a.findViewById<View>(R.id.save_db).performClick()
        a.findViewById<AutoCompleteTextView>(R.id.loopCateEt).setText("Rock")
        a.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).setText("Straight")
        a.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).setText(section)
        a.findViewById<AutoCompleteTextView>(R.id.loopNameEt).setText(name)
        a.findViewById<Button>(R.id.cateInputDone).performClick()
    }

    /** Follows the LoopActivity that [caller] started, picks a user loop and hands the result back. */
    fun pickLoop(caller: Activity, section: String, name: String) {
        val request = shadowOf(caller).nextStartedActivityForResult
        val browser = AppHost.launch<LoopActivity>(request.intent)
        browser.findViewById<View>(R.id.loopUsersetBtn).performClick()
        rows(browser, R.id.jamtrackCate).first { (it as TextView).text == "Rock" }.performClick()
        rows(browser, R.id.jamtrackStyle).first { (it as TextView).text == "Straight" }.performClick()
        rows(browser, R.id.jamtrackSection).first { (it as TextView).text == section }.performClick()
        rows(browser, R.id.jamLoopList).first { it.findViewById<TextView>(R.id.dataName).text == name }
            .findViewById<View>(R.id.loopInforLayout).performClick()
        shadowOf(caller).receiveResult(request.intent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
    }

    private fun rows(a: Activity, list: Int): List<View> {
        ShadowLooper.idleMainLooper()
        val rv = a.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Follows the NameActivity that [caller] started, types [name], presses Done and hands the result back. */
    fun typeName(caller: Activity, name: String) {
        val request = shadowOf(caller).nextStartedActivityForResult
        val names = AppHost.launch<NameActivity>(request.intent)
        names.findViewById<EditText>(R.id.nameEt).setText(name)
        names.findViewById<EditText>(R.id.nameEt).onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(caller).receiveResult(request.intent, shadowOf(names).resultCode, shadowOf(names).resultIntent)
    }

    private val synthLog = File(System.getenv("SYNTH_LOG") ?: "synth.log")

    /** The synth calls that arrive in the next [ms] milliseconds, each with its arrival time in ms. */
    fun listen(ms: Long): List<Pair<Long, String>> {
        val heard = mutableListOf<Pair<Long, String>>()
        val start = System.nanoTime()
        var pos = synthLog.length()
        val pending = StringBuilder()
        while (System.nanoTime() - start < ms * 1_000_000) {
            val len = synthLog.length()
            if (len > pos) {
                RandomAccessFile(synthLog, "r").use { f ->
                    f.seek(pos)
                    pending.append(String(ByteArray((len - pos).toInt()).also { f.readFully(it) }))
                }
                pos = len
                val now = (System.nanoTime() - start) / 1_000_000
                while (pending.contains('\n')) {
                    val end = pending.indexOf("\n")
                    heard += now to pending.substring(0, end)
                    pending.delete(0, end + 1)
                }
            }
            Thread.sleep(2)
        }
        return heard
    }
}
