/*
 * Drives the drum loop editor through DrumScreens and AppHost as a person would, by clicks,
 * seek-bar drags and taps, and checks the outcome in samplePattern, in the grid views, in loopDb
 * and in the synth log. Hits are compared through PlayInfor.toString, whose first, third, fourth
 * and fifth fields match velocity, start, end and technique in these assertions. Each test gets
 * its DrumSequence from sequence(), which runs the app's own start first. The playback checks read
 * the synth log in real time with listen, so they wait on the clock instead of only idling the
 * main looper.
 */
package com.alnetec.loopmaker.drum

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.AppHost.drag
import com.alnetec.loopmaker.drum.DrumScreens.hit
import com.alnetec.loopmaker.drum.DrumScreens.listen
import com.alnetec.loopmaker.drum.DrumScreens.pickLoop
import com.alnetec.loopmaker.drum.DrumScreens.saveLoop
import com.alnetec.loopmaker.drum.DrumScreens.sequence
import com.alnetec.loopmaker.drum.DrumScreens.slot
import com.alnetec.loopmaker.drum.DrumScreens.tap
import com.alnetec.loopmaker.support.setting.PaletteDrum
import com.alnetec.sequencer.chaser.DrumSeqChaser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrumSequenceTest {

    /**
     * Each click on an empty slot adds a hit at velocity 90, one per step, so samplePattern has
     * three keys, and a filled slot's alpha is velocity over 127, here 90/127.
     */
    @Test
    fun hitsAreAddedEditedWithTechniquesDeletedAndTheEditorCloses() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.slot(1, 2, 0, SNARE).performClick()
        a.slot(1, 3, 0, KICK).performClick()
        assertEquals("90:40:0:0:0:0", a.hit(1, 2, 0, SNARE).toString())
        assertEquals(90 / 127f, a.slot(1, 3, 0, KICK).alpha)
        assertEquals(3, a.samplePattern.size)
        // Each filled cell takes its drum's colour; the empty ones stay plain.
        val kickColour = PorterDuffColorFilter(Color.parseColor("#D50000"), PorterDuff.Mode.DARKEN)
        assertEquals(kickColour, a.slot(1, 1, 0, KICK).background.colorFilter)
        assertNull(a.slot(1, 4, 0, KICK).background.colorFilter)

        // A filled slot opens the editor on that hit.
        a.slot(1, 2, 0, SNARE).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editorLayout).visibility)
        // Both drags act only on the 1:2 snare that the editor was opened on; the other two hits
        // stay as they were.
        drag(a.findViewById(R.id.veloBar), 120)
        drag(a.findViewById(R.id.drumStartSeekBar), 60)
        assertEquals("120:40:10:0:0:0", a.hit(1, 2, 0, SNARE).toString())
        assertEquals("10 tick", a.findViewById<TextView>(R.id.drumMainTimingView).text)

        // Each technique comes with its own timing; the technique bar maps onto its range.
        val techs = a.findViewById<GridLayout>(R.id.techGridLayout)
        fun tech(code: Int) = techs.findViewWithTag<RadioButton>(code).performClick()
        val timing = a.findViewById<SeekBar>(R.id.drumTechSeekBar)
        // Each pair is a technique code, which is the RadioButton's tag, and the end that choosing
        // it writes at once, before the timing bar is moved.
        for ((code, end) in listOf(500 to 30, 501 to 30, 510 to 60, 520 to 200, 531 to 110, 532 to 110)) {
            tech(code)
            assertEquals(code to end, a.hit(1, 2, 0, SNARE)!!.let { it.tech to it.end })
        }
        // The bar position is read against the chosen technique's own range: after 520 a drag to
        // 25 stores 150, but after 510 a drag to 50 stores 70.
        tech(520)
        drag(timing, 25)
        assertEquals(150, a.hit(1, 2, 0, SNARE)!!.end)
        assertEquals("150 ms", a.findViewById<TextView>(R.id.drumTechTimingView).text)
        tech(510)
        drag(timing, 50)
        assertEquals(70, a.hit(1, 2, 0, SNARE)!!.end)
        assertEquals("T", a.slot(1, 2, 0, SNARE).text)
        assertEquals(1, (0 until techs.childCount).count { (techs.getChildAt(it) as RadioButton).isChecked })
        // "None" clears the technique; its timing bar then stores nothing.
        tech(0)
        drag(timing, 80)
        assertEquals("120:40:10:0:0:0", a.hit(1, 2, 0, SNARE).toString())
        assertEquals("", a.slot(1, 2, 0, SNARE).text)
        tech(501)

        a.findViewById<Button>(R.id.editorClose).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.editorLayout).visibility)
        // After closing, seleNote points at dummyNote, so the editor no longer holds the 1:2
        // snare.
        assertTrue(a.seleNote === a.dummyNote)
        assertEquals("120:40:10:30:501:0", a.hit(1, 2, 0, SNARE).toString())

        // Delete: the hit goes, and with it the step it was alone on.
        a.slot(1, 3, 0, KICK).performClick()
        a.findViewById<Button>(R.id.editorDel).performClick()
        assertNull(a.hit(1, 3, 0, KICK))
        // The kick at 1:3 was alone on its step, so the key count drops from 3 to 2 and its slot
        // goes back to alpha 1 with no filter, while the kick at 1:1 keeps its colour.
        assertEquals(2, a.samplePattern.size)
        assertEquals(1f, a.slot(1, 3, 0, KICK).alpha)
        assertNull(a.slot(1, 3, 0, KICK).background.colorFilter)
        assertEquals(kickColour, a.slot(1, 1, 0, KICK).background.colorFilter)
        assertEquals(View.GONE, a.findViewById<View>(R.id.editorLayout).visibility)
    }

    @Test
    fun theLinearEditorShowsOneDrumWithVelocityBarsAndTimingCells() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.slot(1, 2, 0, KICK).performClick()
        a.slot(1, 1, 0, SNARE).performClick()
        val names = a.findViewById<LinearLayout>(R.id.nameTable)
        val rows = a.drumInput.inputTable
        val velo = a.drumInput.veloTable
        fun shown(l: LinearLayout) = (0 until l.childCount).filter { l.getChildAt(it).visibility == View.VISIBLE }.map { l.getChildAt(it).tag }
        // Velocity bars and timing cells carry DrumSeqChaser tags with the step's bar, beat and
        // tick; the last field, 0 for a bar and 2 for a cell, tells them apart rather than naming
        // a drum.
        fun bar(beat: Int) = velo.findViewWithTag<SeekBar>(DrumSeqChaser(1, beat, 0, 0))
        fun cell(beat: Int) = velo.findViewWithTag<TextView>(DrumSeqChaser(1, beat, 0, 2))

        // A click on a drum's name switches to that drum alone: only its row and the Beats row
        // stay visible, filled slots show their velocity, and each timing cell shows its hit's
        // start or stays empty.
        names.findViewWithTag<TextView>("Kick1").performClick()
        assertEquals(listOf("Kick1", "Beats"), shown(rows))
        assertEquals(2, shown(names).size)
        assertEquals(View.VISIBLE, velo.visibility)
        assertEquals(90, bar(1).progress)
        assertEquals("90", a.slot(1, 1, 0, KICK).text)
        assertEquals("0", cell(1).text)
        assertEquals("", cell(3).text)

        // A velocity bar adds a hit on an empty step and deletes one at 0.
        drag(bar(3), 64)
        assertEquals("64:40:0:0:0:0", a.hit(1, 3, 0, KICK).toString())
        assertEquals("0", cell(3).text)
        drag(bar(2), 0)
        assertNull(a.hit(1, 2, 0, KICK))
        assertEquals("", cell(2).text)

        // A timing cell is picked, then the timing bar moves that hit.
        tap(cell(3))
        // The start is the timing bar's position minus 50: 40 gives -10, 45 gives -5, and 60 gives
        // 10 in the next test.
        drag(a.findViewById(R.id.timing), 40)
        assertEquals(-10, a.hit(1, 3, 0, KICK)!!.start)
        assertEquals("-10", cell(3).text)
        // An empty step's timing cell cannot be picked: the bar still moves the picked hit.
        tap(cell(2))
        drag(a.findViewById(R.id.timing), 45)
        assertEquals(-5, a.hit(1, 3, 0, KICK)!!.start)
        assertEquals("", cell(2).text)

        // A second click on the name brings back every row, hides veloTable and clears the slot
        // text, leaving the snare hit untouched.
        names.findViewWithTag<TextView>("Kick1").performClick()
        assertEquals(rows.childCount, shown(rows).size)
        assertEquals(View.GONE, velo.visibility)
        assertEquals("", a.slot(1, 3, 0, KICK).text)
        assertEquals("90:40:0:0:0:0", a.hit(1, 1, 0, SNARE).toString())
    }

    @Test
    fun aVelocityBarEditsTheHitOfItsOwnStepAndTheTimingCellKeepsItsStart() {
        val a = sequence()
        for (beat in 1..3) a.slot(1, beat, 0, KICK).performClick()
        val velo = a.drumInput.veloTable
        fun bar(beat: Int) = velo.findViewWithTag<SeekBar>(DrumSeqChaser(1, beat, 0, 0))
        fun cell(beat: Int) = velo.findViewWithTag<TextView>(DrumSeqChaser(1, beat, 0, 2))
        // Start and stop tracking with no progress change in between, as a finger resting on a bar
        // without moving it.
        fun touch(beat: Int) = shadowOf(bar(beat)).onSeekBarChangeListener.run { onStartTrackingTouch(bar(beat)); onStopTrackingTouch(bar(beat)) }
        a.findViewById<LinearLayout>(R.id.nameTable).findViewWithTag<TextView>("Kick1").performClick()

        touch(2)                              // a touch that does not move the bar changes nothing
        drag(bar(1), 100)
        touch(2)
        assertEquals(listOf(100, 90, 90), (1..3).map { a.hit(1, it, 0, KICK)!!.velocity })

        // Picking cell 1 ties the timing bar to the 1:1 kick; neither the later velocity drag nor
        // the deletion at step 2 moves that pick, so the last timing drag still lands on 1:1.
        tap(cell(1))
        drag(a.findViewById(R.id.timing), 40)
        drag(bar(1), 80)                      // the cell still shows the hit's own start
        assertEquals("-10", cell(1).text)
        drag(bar(2), 0)                       // another step's hit goes; cell 1 stays picked
        drag(a.findViewById(R.id.timing), 60)
        assertEquals("80:40:10:0:0:0", a.hit(1, 1, 0, KICK).toString())
        assertEquals("10", cell(1).text)
    }

    @Test
    fun theIndicatorFollowsPlaybackOnlyWhenItIsOn() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        val names = a.findViewById<LinearLayout>(R.id.nameTable)
        val toggle = names.getChildAt(names.childCount - 1) as TextView
        val beats = a.drumInput.inputTable.findViewWithTag<LinearLayout>("Beats")
        fun lit() = (0 until beats.childCount).map { beats.getChildAt(it) }.filter { it.isSelected }.map { it.tag.toString() }
        // Play gets 700 ms of real time before the main looper is idled to take the view updates,
        // then stop is followed by 520 ms of looper time.
        fun playABeat() {
            a.findViewById<View>(R.id.seq_play).performClick()
            Thread.sleep(700)
            ShadowLooper.idleMainLooper()
            a.findViewById<View>(R.id.seq_stop).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520))
        }

        assertEquals("On", toggle.text)
        playABeat()
        // While beat 1 sounds its cells tagged 1:1:0:1 and 1:1:120:1 are lit and the played slot
        // drops to alpha 0.1; another second of looper time clears both.
        assertTrue(lit().containsAll(listOf("1:1:0:1", "1:1:120:1")))
        assertEquals(0.1f, a.slot(1, 1, 0, KICK).alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf<String>(), lit())
        assertEquals(90 / 127f, a.slot(1, 1, 0, KICK).alpha)

        toggle.performClick()
        assertEquals("Off", toggle.text)
        assertFalse(a.indicatorFlag)
        playABeat()
        assertEquals(listOf<String>(), lit())
        toggle.performClick()
        assertEquals("On", toggle.text)
    }

    /**
     * The second click on the snare opens its editor, where velocity 110 and technique 500 are set
     * before closing.
     */
    @Test
    fun playSendsTheHitsOnChannel9AtTheirTimesAndStopEndsThem() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.slot(1, 3, 0, SNARE).performClick()
        a.slot(1, 3, 0, SNARE).performClick()
        drag(a.findViewById(R.id.veloBar), 110)
        a.findViewById<GridLayout>(R.id.techGridLayout).findViewWithTag<RadioButton>(500).performClick()
        a.findViewById<Button>(R.id.editorClose).performClick()

        a.findViewById<View>(R.id.seq_play).performClick()
        assertTrue(a.isRunning)
        // At 100 bpm a beat is 600 ms and one bar 2400 ms, so the 2000 ms window covers beats 1
        // and 3 but not the repeat; the mark comes after it, so after holds only what stop caused.
        val heard = listen(2000).filter { it.second.startsWith("noteOn") }
        val mark = AppHost.synthMark()
        a.findViewById<View>(R.id.seq_stop).performClick()
        listen(700)
        val after = AppHost.synthSince(mark)

        // One bar at 100 bpm: the kick on beat 1, the snare two beats (1200 ms) later, after its
        // flam's softer grace note; nothing else, and no metronome on a drum screen.
        assertEquals(3, heard.size)
        val (kick, grace, snare) = heard
        assertEquals("noteOn 9 36 90", kick.second)
        assertTrue(grace.second, grace.second.startsWith("noteOn 9 38 ") && grace.second.substringAfterLast(' ').toInt() < 110)
        assertEquals("noteOn 9 38 110", snare.second)
        val gap = snare.first - kick.first
        // The 1050 to 1350 window allows 150 ms either way around 1200, as listen times each line
        // by when it reaches the log, polling every 2 ms.
        assertTrue("snare came $gap ms after the kick", gap in 1050..1350)
        assertTrue(after.contains("allSoundOff 9"))
        assertFalse(after.any { it.startsWith("noteOn") })
        assertFalse(a.isRunning)
    }

    /**
     * Reading the keyboardloop table from loopDb checks what was stored rather than what the
     * screen shows.
     */
    @Test
    fun aLoopIsSavedOverwrittenOnAskingAndOpenedAgain() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.slot(1, 3, 0, SNARE).performClick()
        saveLoop(a, "A", "Beat")
        fun rows() = a.loopDb.rawQuery("SELECT `loop` FROM `keyboardloop`", null).use { c ->
            (0 until c.count).map { c.moveToPosition(it); JSONObject(c.getString(0)) }
        }
        assertEquals("Beat is Saved.", ShadowToast.getTextOfLatestToast())
        assertEquals("Beat", a.findViewById<TextView>(R.id.titleTv).text)
        val saved = rows().single()
        assertEquals("drum", saved.getJSONObject("loopInfors").getString("instrument"))
        // The keys are sorted because a JSONObject does not fix their order.
        assertEquals(listOf("1:1:0", "1:3:0"), saved.getJSONObject("pattern").keys().asSequence().toList().sorted())

        // The same names again: the app asks, and Overwrite replaces the row.
        a.slot(1, 2, 0, HAT).performClick()
        saveLoop(a, "A", "Beat")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The same name exists. Overwrite?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, rows().single().getJSONObject("pattern").length())

        // Open it again over a changed grid.
        a.slot(1, 2, 0, HAT).performClick()
        // The hat slot is filled, so the click opens its editor and editorDel removes it; adding
        // the 1:4 snare then makes the grid differ from the saved row both ways.
        a.findViewById<Button>(R.id.editorDel).performClick()
        a.slot(1, 4, 0, SNARE).performClick()
        a.findViewById<View>(R.id.open_db).performClick()
        // pickLoop walks the category, style and section lists to the saved loop and returns its
        // result, which replaces the grid: the hat comes back and the 1:4 snare goes.
        pickLoop(a, "A", "Beat")
        assertEquals("90:40:0:0:0:0", a.hit(1, 2, 0, HAT).toString())
        assertNull(a.hit(1, 4, 0, SNARE))
        assertEquals(3, a.samplePattern.size)
        assertEquals(90 / 127f, a.slot(1, 2, 0, HAT).alpha)
    }

    @Test
    fun thePaletteChoosesTheDrumRowsButKeepsTheDrumsInUse() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.findViewById<View>(R.id.palette).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        val palette = AppHost.launch<PaletteDrum>(request.intent)
        val mark = AppHost.synthMark()
        // A palette tap also sounds its drum on channel 9 at velocity 90.
        tap(palette.findViewById(R.id.Cowbell))
        tap(palette.findViewById(R.id.Kick1))
        assertTrue(AppHost.synthSince(mark).contains("noteOn 9 56 90"))
        palette.findViewById<Button>(R.id.done).performClick()
        shadowOf(a).receiveResult(request.intent, shadowOf(palette).resultCode, shadowOf(palette).resultIntent)

        val rows = a.drumInput.inputTable
        // After Done the Cowbell row is gone but the Kick1 row stays, with a kick on 1:1, and the
        // Kick1 choice is written to the drumSetting preferences.
        assertNull(rows.findViewWithTag<View>("Cowbell"))
        assertTrue(rows.findViewWithTag<View>("Kick1") != null)
        assertEquals(23, rows.childCount)
        assertEquals(90 / 127f, a.slot(1, 1, 0, KICK).alpha)
        assertTrue(a.getSharedPreferences("drumSetting", Context.MODE_PRIVATE).getBoolean("Kick1", false))
    }

    @Test
    fun barsSubdivisionTempoAndExtractReshapeTheLoop() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        fun slotsPerRow() = (a.drumInput.inputTable.getChildAt(0) as LinearLayout).let { r -> (0 until r.childCount).count { r.getChildAt(it) is Button } }

        a.findViewById<Button>(R.id.barView).performClick()
        a.findViewById<RadioGroup>(R.id.barGroup).findViewWithTag<RadioButton>("2").performClick()
        assertEquals(2, a.sampleBar)
        assertEquals(32, slotsPerRow())
        val barEt = a.findViewById<EditText>(R.id.barEt)
        a.findViewById<Button>(R.id.barView).performClick()
        // Text that is not a number leaves two bars; 3 is then taken and also shown on barView.
        barEt.setText("x")
        barEt.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(2, a.sampleBar)
        barEt.setText("3")
        barEt.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(3, a.loopInfor.sampleBar)
        assertEquals("3", a.findViewById<Button>(R.id.barView).text)
        a.slot(2, 1, 0, SNARE).performClick()
        a.slot(3, 2, 0, HAT).performClick()

        a.findViewById<Button>(R.id.divView).performClick()
        // Three bars now give 96 slots, 32 per bar or 8 per beat, so steps fall every 60 ticks, as
        // the slot at tick 60 shows, and existing hits keep their places.
        a.findViewById<RadioButton>(R.id.div_8).performClick()
        assertEquals(8, a.loopInfor.subdivision)
        assertEquals(96, slotsPerRow())
        assertTrue(a.slot(1, 1, 60, KICK) != null)
        assertEquals(90 / 127f, a.slot(2, 1, 0, SNARE).alpha)

        a.findViewById<View>(R.id.bpmView).performClick()
        // Position 80 gives 120 bpm, stored both in loopInfor and in the option preferences under
        // bpm.
        drag(a.findViewById(R.id.bpmSeekBar), 80)
        assertEquals(120, a.loopInfor.bpm)
        assertEquals(120, a.prefsHandler.optionSetting.getInt("bpm", 0))

        // Extracting bars 2 to 3 renumbers them from 1: the snare at 2:1 becomes 1:1, the hat at
        // 3:2 becomes 2:2 and the bar 1 kick is dropped; two bars at 32 slots each give 64.
        a.findViewById<Button>(R.id.extractBtn).performClick()
        a.findViewById<EditText>(R.id.extractStartBarEt).setText("2")
        a.findViewById<EditText>(R.id.extractEndBarEt).setText("3")
        a.findViewById<EditText>(R.id.extractEndBarEt).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Sample is extracted.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, a.loopInfor.sampleBar)
        assertEquals(64, slotsPerRow())
        assertEquals(listOf("1:1:0", "2:2:0"), a.samplePattern.keys.map { it.toString() })
        assertEquals(90 / 127f, a.slot(2, 2, 0, HAT).alpha)
    }

    @Test
    fun backClosesOneLayerAtATimeThenLeavesOnASecondPress() {
        val a = sequence()
        a.slot(1, 1, 0, KICK).performClick()
        a.slot(1, 1, 0, KICK).performClick()
        a.findViewById<View>(R.id.bpmView).performClick()

        // Each press closes only the top layer, bpmPop before the editor; once none is left, the
        // first press only shows a toast and the second finishes the activity.
        a.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.bpmPop).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editorLayout).visibility)
        a.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.editorLayout).visibility)
        a.onBackPressed()
        assertEquals("Press back button again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
