/*
 * Robolectric tests of the chord player's jam-track mixer: one line per instrument with a volume
 * bar and a pan knob, loops chosen for each line through a nested loop browser, playback and
 * stopping, saving through NameActivity into jamloop.db, and editing and opening saved tracks.
 * Every test first runs JamTrackHost.startAsChordPlayer, either directly or through newTrack,
 * which switches the global Config and seeds the demo database. The @After hook puts Config back.
 * Chains of activities are driven with follow, which starts the pending result request and pauses
 * the caller, and with answer, which returns the finished activity's result and resumes the
 * caller. Each follow is matched with an answer before the caller is checked.
 */
package com.alnetec.loopmaker.jamtrack

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.jamtrack.JamTrackMixer
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.jamtrack.JamTrackHost.answer
import com.alnetec.loopmaker.jamtrack.JamTrackHost.browse
import com.alnetec.loopmaker.jamtrack.JamTrackHost.follow
import com.alnetec.loopmaker.jamtrack.JamTrackHost.loopRow
import com.alnetec.loopmaker.loop.LoopScreens.typeName
import com.alnetec.loopmaker.support.util.Knob
import com.alnetec.loopmaker.support.util.NameActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JamTrackMixerTest {
    /**
     * Config.APP_NAME and mainInst are global, so without this hook later tests in the same JVM
     * would still run as the chord player.
     */
    @After
    fun restore() = JamTrackHost.restore()

    /**
     * Finds the mixer line whose instrument label matches. first throws NoSuchElementException
     * when no line has that label.
     */
    private fun line(m: JamTrackMixer, inst: String): View {
        val layout = m.findViewById<LinearLayout>(R.id.jamTrackMixerLayout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.jamInstName).text == inst }
    }

    /** Each line as "instrument|loop|volume|pan". */
    private fun lines(m: JamTrackMixer): List<String> = listOf("bass", "keyboard", "guitar", "drum").map { inst ->
        listOf(R.id.jamInstName, R.id.jamLoopName, R.id.chanVolView, R.id.jamPanTv)
            .joinToString("|") { line(m, inst).findViewById<TextView>(it).text }
    }

    /**
     * The text of view id in activity a, as a String.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The loop list of the chord player, and the mixer its new-track button opens. */
    private fun newTrack(): Pair<LoopActivity, JamTrackMixer> {
        // The chord-player setup has to run before the browser opens, because it adds the
        // jam-track tables the browser reads.
        JamTrackHost.startAsChordPlayer()
        val loops = JamTrackHost.loops()
        loops.findViewById<View>(R.id.newTrackBtn).performClick()
        // Only the mixer is kept, because these tests never answer the browser.
        return loops to follow<JamTrackMixer>(loops, IntentCode.NEW_TRACK).second
    }

    /** Chooses the loop [name] (section [section]) for an instrument's line. */
    private fun choose(m: JamTrackMixer, inst: String, name: String, section: String = "A") {
        // Tapping a line's loop name opens the browser for that line's instrument with request
        // code INST_LOOP_OPEN.
        line(m, inst).findViewById<View>(R.id.jamLoopName).performClick()
        val (request, loops) = follow<LoopActivity>(m, IntentCode.INST_LOOP_OPEN)
        assertEquals(inst, loops.instrument)
        // Tapping the row's info area sets the browser's result and finishes it, which answer
        // checks before handing the result back.
        loopRow(browse(loops, section), name).findViewById<View>(R.id.loopInforLayout).performClick()
        answer(m, request, loops)
    }

    @Test
    fun newTrackOpensAMixerLinePerInstrumentWithVolumeAndPan() {
        val (loops, m) = newTrack()
        // After opening the mixer, the browser shows its edit-track button.
        assertEquals(View.VISIBLE, loops.findViewById<View>(R.id.editTrackBtn).visibility)
        assertEquals(IntentCode.NEW_TRACK, m.intentCode)
        assertEquals("all", m.instrument)
        // A new track starts every line with no loop, volume 90 and pan C.
        assertEquals(listOf("bass||90|C", "keyboard||90|C", "guitar||90|C", "drum||90|C"), lines(m))

        // Dragging the bass volume bar.
        val mark = AppHost.synthMark()
        AppHost.drag(line(m, "bass").findViewById(R.id.chanVolSeekBar), 110)
        assertEquals(110, m.mixerMap["bass"]!!.chanVol)

        // Turning the keyboard pan knob clockwise, then tapping its label to centre it.
        val knob = line(m, "keyboard").findViewById<Knob>(R.id.jamPanKnob)
        // The touch points are worked out from the knob's width, so it must already be laid out.
        assertTrue(knob.width > 0)
        // The finger circles the centre at 0.8 of the half-width. It goes down at angle 0, to the
        // right of the centre, and moves in eight steps of 10° up to 80°. Screen y grows downward,
        // so a rising angle turns the knob clockwise.
        val c = knob.width / 2f
        val r = c * 0.8f
        val t0 = SystemClock.uptimeMillis()
        knob.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, c + r, c, 0))
        for (i in 1..8) {
            val a = Math.toRadians(i * 10.0)
            knob.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE,
                c + r * Math.cos(a).toFloat(), c + r * Math.sin(a).toFloat(), 0))
        }
        // The finger lifts at 90°, away from the last move at 80°.
        knob.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, c, c + r, 0))
        val pan = m.mixerMap["keyboard"]!!.pan
        // 64 is the centre, so a pan above 64 means the knob turned right, and the label shows R.
        assertTrue(pan > 64)
        assertTrue(line(m, "keyboard").findViewById<TextView>(R.id.jamPanTv).text.startsWith("R"))
        // Both reach the synth on the line's channel: volume, and pan as controller 10.
        assertTrue(AppHost.synthSince(mark).containsAll(listOf("volumeChange 0 110", "controlChange 1 10 $pan")))
        // Choosing a loop builds the lines again, each knob turned to its stored pan.
        choose(m, "keyboard", "Whole Chords")
        // The knob's state is the pan as a fraction of 128, restored when the lines are built
        // again.
        assertEquals(pan, (line(m, "keyboard").findViewById<Knob>(R.id.jamPanKnob).state * 128).toInt())
        // Tapping the pan label sets the pan back to the centre, 64.
        line(m, "keyboard").findViewById<View>(R.id.jamPanTv).performClick()
        assertEquals(64, m.mixerMap["keyboard"]!!.pan)
        // The bass volume of 110 survives the rebuild that choosing a loop causes.
        assertEquals(listOf("bass||110|C", "keyboard|Whole Chords|90|C", "guitar||90|C", "drum||90|C"), lines(m))
    }

    @Test
    fun liftingTheFingerWhereItLastMovedLeavesThePanKnobWhereItWas() {
        val (_, m) = newTrack()
        val knob = line(m, "bass").findViewById<Knob>(R.id.jamPanKnob)
        val c = knob.width / 2f
        val t0 = SystemClock.uptimeMillis()
        fun touch(action: Int, i: Int) = Math.toRadians(i * 10.0).let { a ->
            knob.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, action,
                c + c * 0.8f * Math.cos(a).toFloat(), c + c * 0.8f * Math.sin(a).toFloat(), 0))
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..6) touch(MotionEvent.ACTION_MOVE, i)
        val pan = m.mixerMap["bass"]!!.pan
        assertTrue(pan > 64)
        // Lifting at 60°, the angle of the last move, leaves the pan where the moves put it.
        touch(MotionEvent.ACTION_UP, 6)
        assertEquals(pan, m.mixerMap["bass"]!!.pan)
    }

    @Test
    fun choosingAnInstrumentsLoopShowsItInThatLine() {
        val (_, m) = newTrack()
        choose(m, "keyboard", "Whole Chords")
        choose(m, "bass", "Root Notes")
        assertEquals(listOf("bass|Root Notes|90|C", "keyboard|Whole Chords|90|C", "guitar||90|C", "drum||90|C"), lines(m))
        // JamTrackHost.loop builds a pattern with only one entry, 1:1:0, so the keyboard sample
        // pattern has size 1.
        assertEquals("keyboard", m.keyLoopInfor.instrument)
        assertEquals(1, m.keySamplePattern.size)
        // Another keyboard loop replaces the first.
        choose(m, "keyboard", "Arpeggio Eighths", "B")
        assertEquals("keyboard|Arpeggio Eighths|90|C", lines(m)[1])
    }

    @Test
    fun playsTheChosenLoopsAndStops() {
        val (_, m) = newTrack()
        choose(m, "keyboard", "Whole Chords")
        // The bass approach note has no next chord to lead to in a jam track: it plays nothing.
        choose(m, "bass", "Walk Up")
        val play = m.findViewById<View>(R.id.seq_play)
        val stop = m.findViewById<View>(R.id.seq_stop)

        val mark = AppHost.synthMark()
        play.performClick()
        assertTrue(m.isRunning)
        assertEquals(View.GONE, play.visibility)
        assertEquals(View.VISIBLE, stop.visibility)
        // Playback runs off the test thread, so the synth log is polled up to 100 times at 30 ms
        // intervals, about 3 s, until a keyboard note on channel 1 shows up.
        var calls = emptyList<String>()
        for (i in 0 until 100) {
            calls = AppHost.synthSince(mark)
            if (calls.any { it.startsWith("noteOn 1 ") }) break
            Thread.sleep(30)
        }
        assertTrue(calls.toString(), calls.any { it.startsWith("noteOn 1 ") })
        // Channel 0 is the bass line, which stays silent because the Walk Up approach note plays
        // nothing.
        assertFalse(calls.toString(), calls.any { it.startsWith("noteOn 0 ") })

        val stopMark = AppHost.synthMark()
        stop.performClick()
        assertFalse(m.isRunning)
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.GONE, stop.visibility)
        // Stop sends allSoundOff on all 16 channels, 0 through 15.
        assertTrue(AppHost.synthSince(stopMark).containsAll((0..15).map { "allSoundOff $it" }))
        // A step already running when stop came ends without scheduling the next one.
        for (i in 0 until 50) if (m.processLoop.loopExecutor.queue.isNotEmpty()) Thread.sleep(20)
        assertTrue(m.processLoop.loopExecutor.queue.isEmpty())
    }

    /** Saves through NameActivity with [name]; returns the NameActivity, still open if it asks. */
    private fun save(m: JamTrackMixer, name: String): Pair<android.content.Intent, NameActivity> {
        m.findViewById<View>(R.id.save_db).performClick()
        val (request, nameActivity) = follow<NameActivity>(m, IntentCode.SAVE_TRACK)
        // IME_ACTION_DONE on the name field submits the name.
        nameActivity.findViewById<EditText>(R.id.nameEt).apply { setText(name); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        return request to nameActivity
    }

    @Test
    fun savesThroughNameActivityThenOverwrites() {
        val (_, m) = newTrack()
        choose(m, "keyboard", "Whole Chords")
        // The trailing space in "Rock " is trimmed in both the request extras and the saved JSON.
        m.findViewById<EditText>(R.id.jamCateEt).setText("Rock ")
        m.findViewById<EditText>(R.id.jamStyleEt).setText("Live")
        m.findViewById<EditText>(R.id.jamSectionEt).setText("Verse")
        m.findViewById<EditText>(R.id.jamLoopEt).setText("Garage Jam")
        m.findViewById<View>(R.id.bpmView).performClick()
        // The seek bar dragged to 72 is stored as bpm "112", as the check on trackInfors below
        // shows.
        AppHost.drag(m.findViewById(R.id.bpmSeekBar), 72)

        var (request, named) = save(m, "Garage Jam")
        assertEquals(listOf("Garage Jam", "all", "Rock", "Live", "Verse"),
            listOf("name", "instrument", "category", "style", "section").map { request.getStringExtra(it) })
        answer(m, request, named)
        assertEquals("Garage Jam is Saved.", ShadowToast.getTextOfLatestToast())
        var saved = JamTrackHost.savedTracks(m)
        assertEquals(1, saved.size)
        val infors = saved[0].second.getJSONObject("trackInfors")
        assertEquals(listOf("Rock", "Live", "Verse", "Garage Jam", "112", "4"),
            listOf("category", "style", "section", "loopName", "bpm", "subdivision").map { infors.getString(it) })
        assertEquals("Whole Chords", saved[0].second.getJSONObject("keyTrack").getJSONObject("loopInfors").getString("loopName"))

        // The same name again: NameActivity asks, and Overwrite updates that row.
        choose(m, "keyboard", "Arpeggio Eighths", "B")
        // Saving under an existing name makes NameActivity ask first. Its positive button returns
        // type "over", and the existing row is updated rather than a second row added.
        save(m, "Garage Jam").let { (r, n) ->
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("over", shadowOf(n).resultIntent.getStringExtra("type"))
            answer(m, r, n)
        }
        assertEquals("Garage Jam is Updated.", ShadowToast.getTextOfLatestToast())
        saved = JamTrackHost.savedTracks(m)
        assertEquals(1, saved.size)
        assertEquals("Arpeggio Eighths", saved[0].second.getJSONObject("keyTrack").getJSONObject("loopInfors").getString("loopName"))

        // A blank name is saved under the time instead.
        save(m, "  ").let { (r, n) -> answer(m, r, n) }
        saved = JamTrackHost.savedTracks(m)
        assertEquals(2, saved.size)
        assertTrue(saved[1].second.getJSONObject("trackInfors").getString("loopName").matches(Regex("\\d{4}(-\\d\\d){5}")))
    }

    @Test
    fun theNameScreenIgnoresOtherKeyboardActionsAndSkipsARecordWithoutTrackInfo() {
        val (_, m) = newTrack()
        // Adds a record that has no trackInfors to the track table. The name check must pass over
        // it without failing.
        JamTrackHost.saveTracks(JamTrackHost.loop("keyboard", "Pads"))
        m.findViewById<View>(R.id.save_db).performClick()
        val (request, named) = follow<NameActivity>(m, IntentCode.SAVE_TRACK)
        // IME_ACTION_NEXT does not submit; only DONE finishes NameActivity.
        named.findViewById<EditText>(R.id.nameEt).apply { setText("Late Jam"); onEditorAction(EditorInfo.IME_ACTION_NEXT) }
        assertFalse(named.isFinishing)
        named.findViewById<EditText>(R.id.nameEt).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // No other track uses the name, so the result type is "new".
        assertEquals("new", shadowOf(named).resultIntent.getStringExtra("type"))
        answer(m, request, named)
        assertEquals("Late Jam", JamTrackHost.savedTracks(m).last().second.getJSONObject("trackInfors").getString("loopName"))
    }

    @Test
    fun editTrackOpensEachCheckedTrackWithItsInfoAndLoops() {
        JamTrackHost.startAsChordPlayer()
        // 2 named tracks plus 58 more make 60 user tracks, more than the list lays out at once.
        JamTrackHost.saveTracks(JamTrackHost.track("Jam One", "Walk", "Stabs"), JamTrackHost.track("Jam Two", "Pedal", "Pads"),
            *(3..60).map { JamTrackHost.track("Later $it", "Pedal", "Pads") }.toTypedArray())
        val loops = JamTrackHost.loops()
        loops.findViewById<View>(R.id.loopUsersetBtn).performClick()
        val rows = browse(loops)
        // The adapter holds all 60 tracks, while rows returns only the views that are laid out.
        assertEquals(60, loops.findViewById<RecyclerView>(R.id.jamLoopList).adapter!!.itemCount)
        rows.take(2).forEach { it.findViewById<CheckBox>(R.id.checkBox).isChecked = true }
        // Both checked rows are scrolled off before the tap.
        loops.findViewById<RecyclerView>(R.id.jamLoopList).scrollBy(0, 100000)
        assertTrue(AppHost.rows(loops, R.id.jamLoopList).none { it.findViewById<TextView>(R.id.dataName).text.startsWith("Jam") })

        loops.findViewById<View>(R.id.editTrackBtn).performClick()
        // One EDIT_TRACK mixer is started for each checked track. The order in which they start is
        // not fixed, so the names are sorted before the check.
        val mixers = listOf(follow<JamTrackMixer>(loops, IntentCode.EDIT_TRACK).second,
            follow<JamTrackMixer>(loops, IntentCode.EDIT_TRACK).second)
        assertEquals(listOf("Jam One", "Jam Two"), mixers.map { text(it, R.id.jamLoopEt) }.sorted())
        val one = mixers.first { text(it, R.id.jamLoopEt) == "Jam One" }
        assertEquals(IntentCode.EDIT_TRACK, one.intentCode)
        // The sample bar comes from the track's sampleBar, which JamTrackHost.track sets to 2.
        assertEquals(listOf("Pop", "Ballad", "A", "2"), listOf(R.id.jamCateEt, R.id.jamStyleEt, R.id.jamSectionEt, R.id.jamSampleBarEt).map { text(one, it) })
        assertEquals(listOf("bass|Walk|90|C", "keyboard|Stabs|90|C", "guitar|Strum|90|C", "drum|Beat|90|C"), lines(one))
    }

    @Test
    fun theLoopListKeepsItsOwnRequestAfterTheMixerAndARename() {
        JamTrackHost.startAsChordPlayer()
        // The browser opens for INSERT_LOOP with position 3 in its own intent.
        val loops = AppHost.launch<LoopActivity>(Intent(RuntimeEnvironment.getApplication(), LoopActivity::class.java)
            .setAction(IntentCode.INSERT_LOOP.name).putExtra("instrument", "all").putExtra("position", 3))
        loops.findViewById<View>(R.id.newTrackBtn).performClick()
        // answer requires the finished activity to be finishing, so the mixer is finished by hand
        // before its result goes back.
        follow<JamTrackMixer>(loops, IntentCode.NEW_TRACK).let { (r, m) -> m.finish(); answer(loops, r, m) }
        loops.findViewById<View>(R.id.titleTv).performClick()
        follow<NameActivity>(loops, IntentCode.CHANGE_GROUP_NAME).let { (r, n) -> typeName(n, "Live"); answer(loops, r, n) }
        assertEquals("Live", text(loops, R.id.titleTv))

        loopRow(browse(loops), "Slow Jam").findViewById<View>(R.id.loopInforLayout).performClick()
        // After the mixer round trip and the rename, picking a row still returns the original
        // position 3.
        assertEquals(3, shadowOf(loops).resultIntent.getIntExtra("position", 0))
    }

    @Test
    fun openTrackLoadsTheChosenTrack() {
        val (_, m) = newTrack()
        JamTrackHost.saveTracks(JamTrackHost.track("Jam One", "Walk", "Stabs"))
        m.findViewById<View>(R.id.open_db).performClick()
        var (request, loops) = follow<LoopActivity>(m, IntentCode.OPEN_TRACK)
        assertEquals("all", loops.instrument)
        // The preset track, then one of the user's.
        loopRow(browse(loops), "Slow Jam").findViewById<View>(R.id.loopInforLayout).performClick()
        answer(m, request, loops)
        assertEquals(listOf("Pop", "Ballad", "A", "Slow Jam"), listOf(R.id.jamCateEt, R.id.jamStyleEt, R.id.jamSectionEt, R.id.jamLoopEt).map { text(m, it) })
        assertEquals(listOf("bass|Root Notes|90|C", "keyboard|Pads|90|C", "guitar|Strum|90|C", "drum|Beat|90|C"), lines(m))

        m.findViewById<View>(R.id.open_db).performClick()
        follow<LoopActivity>(m, IntentCode.OPEN_TRACK).let { (r, l) ->
            l.findViewById<View>(R.id.loopUsersetBtn).performClick()
            loopRow(browse(l), "Jam One").findViewById<View>(R.id.loopInforLayout).performClick()
            answer(m, r, l)
        }
        // Opening a second track replaces all four lines and the track name with its own.
        assertEquals("Jam One", text(m, R.id.jamLoopEt))
        assertEquals(listOf("bass|Walk|90|C", "keyboard|Stabs|90|C", "guitar|Strum|90|C", "drum|Beat|90|C"), lines(m))
    }
}
