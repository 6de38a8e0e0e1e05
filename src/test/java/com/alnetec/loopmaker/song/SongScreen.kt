package com.alnetec.loopmaker.song

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.sequencer.chaser.BarChaser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What a person does on the song screen (PlayerSong) and the screens it opens. */
object SongScreen {

    /** Starts the app and opens the song screen with PlayerSequence's song button. */
    fun open(): PlayerSong {
        val sequence = AppHost.start()
        sequence.findViewById<ImageButton>(R.id.song).performClick()
        val song = AppHost.follow<PlayerSong>()!!
        // Robolectric keeps the starts in two lists; each test reads only what the song screen starts.
        shadowOf(song).clearNextStartedActivities()
        return song
    }

    fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
        idle()
    }

    fun slot(song: PlayerSong, bar: Int, beat: Int = 1, tick: Int = 0): EditText =
        song.findViewById<LinearLayout>(R.id.chordTable).findViewWithTag(BarChaser(bar, beat, tick))

    fun slotCount(song: PlayerSong): Int {
        val table = song.findViewById<LinearLayout>(R.id.chordTable)
        return (0 until table.childCount).sumOf { (table.getChildAt(it) as LinearLayout).childCount }
    }

    fun section(song: PlayerSong, bar: Int) = song.songTable.getSectionSlot(slot(song, bar)).text.toString()

    fun loopMark(song: PlayerSong, bar: Int) = song.songTable.getLoopSlot(slot(song, bar)).text.toString()

    /** A note button of the bass column, found by its label. */
    fun note(song: PlayerSong, name: String): Button {
        val column = song.findViewById<LinearLayout>(R.id.bassLayout)
        return (0 until column.childCount).map { column.getChildAt(it) as LinearLayout }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as Button } }
            .first { it.text == name }
    }

    /** A button of the quality grid, found by its quality key. */
    fun quality(song: PlayerSong, key: String): Button =
        song.findViewById<LinearLayout>(R.id.qualityLayout).findViewWithTag(key)

    /** Taps a slot, its root note and its quality. */
    fun chord(song: PlayerSong, bar: Int, root: String, key: String, beat: Int = 1, tick: Int = 0) {
        tap(slot(song, bar, beat, tick))
        tap(note(song, root))
        tap(quality(song, key))
    }

    fun chords(song: PlayerSong) = song.chordList.map { "${it.key}=${it.value}" }

    /** Types a number into a field and presses Done. */
    fun type(field: EditText, text: String) {
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    /** Sets the tempo with the bpm pop's seek bar (40 to 220), on the song screen or the sequencer. */
    fun tempo(screen: Activity, bpm: Int) {
        screen.findViewById<View>(R.id.bpmView).performClick()
        val bar = screen.findViewById<SeekBar>(R.id.bpmSeekBar)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, bpm - 40, true)
    }

    /** Picks a table length from the presets of the length pop. */
    fun length(song: PlayerSong, bars: String) {
        song.findViewById<View>(R.id.tableBarView).performClick()
        val pop = song.findViewById<LinearLayout>(R.id.songBarPop)
        (1 until pop.childCount).map { pop.getChildAt(it) as LinearLayout }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
            .first { it.text == bars }.performClick()
    }

    /** Presses a button that asks for a name, types it in NameActivity and hands the answer back. */
    fun name(caller: Activity, button: View, text: String): NameActivity {
        button.performClick()
        val request = shadowOf(caller).nextStartedActivityForResult
        val screen = AppHost.launch<NameActivity>(request.intent)
        type(screen.findViewById(R.id.nameEt), text)
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
        return screen
    }

    /** Presses a button that opens LoopActivity, lets [pick] choose there and hands the answer back. */
    fun loops(song: PlayerSong, button: Int, pick: (LoopActivity) -> Unit) {
        song.findViewById<Button>(button).performClick()
        val request = shadowOf(song).nextStartedActivityForResult
        val screen = AppHost.launch<LoopActivity>(request.intent)
        pick(screen)
        idle()
        shadowOf(song).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** Taps the row with [text] in one of LoopActivity's lists. */
    fun row(screen: Activity, list: Int, text: String) {
        val view = laidOut<RecyclerView>(screen, list)
        (0 until view.childCount).map { view.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        idle()
    }

    /** Taps the loop row with [name] in LoopActivity's loop list. */
    fun loopRow(screen: Activity, name: String) {
        val view = laidOut<RecyclerView>(screen, R.id.jamLoopList)
        (0 until view.childCount).map { view.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.dataName).text == name }
            .findViewById<View>(R.id.loopInforLayout).performClick()
        idle()
    }

    private fun <T : View> laidOut(screen: Activity, id: Int): T {
        val view = screen.findViewById<T>(id)
        view.measure(0, 0)
        view.layout(0, 0, 800, 800)
        return view
    }

    /** Answers the dialog on screen with its positive or negative button. */
    fun answer(yes: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /** Chooses a style in LoopActivity (APPLY_STYLE) and answers whether the loops change. */
    fun style(song: PlayerSong, category: String, style: String, changeLoops: Boolean) = loops(song, R.id.styleBtn) {
        row(it, R.id.jamtrackCate, category)
        row(it, R.id.jamtrackStyle, style)
        answer(changeLoops)
    }

    /** Marks a section of Pop Ballad's list at a bar through LoopActivity (APPLT_SECTION). */
    fun section(song: PlayerSong, bar: Int, section: String, changeLoops: Boolean) {
        tap(slot(song, bar))
        loops(song, R.id.sectionBtn) {
            row(it, R.id.jamtrackCate, "Pop")
            row(it, R.id.jamtrackStyle, "Ballad")
            row(it, R.id.jamtrackSection, section)
            answer(changeLoops)
        }
    }

    /** Places a loop of Pop Ballad's list at a bar through LoopActivity (APPLY_LOOP). */
    fun loop(song: PlayerSong, bar: Int, section: String, name: String) {
        tap(slot(song, bar))
        loops(song, R.id.loopBtn) {
            row(it, R.id.jamtrackCate, "Pop")
            row(it, R.id.jamtrackStyle, "Ballad")
            row(it, R.id.jamtrackSection, section)
            loopRow(it, name)
        }
    }

    /** While the song plays, collects the bar numbers barTv shows, until it stops or [stopAfter] bars were shown. */
    fun play(song: PlayerSong, stopAfter: Int = Int.MAX_VALUE): List<String> {
        // Only what this run shows counts.
        song.findViewById<TextView>(R.id.barTv).text = ""
        song.findViewById<View>(R.id.seq_play).performClick()
        val bars = mutableListOf<String>()
        val end = System.currentTimeMillis() + 20000
        while (song.isRunning && bars.size < stopAfter && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(50)
            val bar = song.findViewById<TextView>(R.id.barTv).text.toString()
            if (bar.isNotEmpty() && bars.lastOrNull() != bar) bars.add(bar)
        }
        if (song.isRunning) song.findViewById<View>(R.id.seq_stop).performClick()
        // Events already handed to the event executor sound within the look-ahead (half a second).
        Thread.sleep(700)
        idle(1000)
        return bars
    }
}
