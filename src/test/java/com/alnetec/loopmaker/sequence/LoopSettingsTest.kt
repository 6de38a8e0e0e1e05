/*
 * Tests the popups of the loop editor that Seq.start opens: sound font, tempo, swing, human, time
 * signature, bars, subdivision, chord, voicing, top note and latency. Most changes are checked in
 * three places: the text of the view that opens the popup, the field of s.loopInfor, and the
 * preference read through s.options(). Synth traffic is read between AppHost.synthMark and
 * synthSince, so only the calls caused by one change are compared.
 */
package com.alnetec.loopmaker.sequence

import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import android.widget.Button
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.sequence.Seq.click
import com.alnetec.loopmaker.AppHost.drag
import com.alnetec.loopmaker.sequence.Seq.drag
import com.alnetec.loopmaker.sequence.Seq.note
import com.alnetec.loopmaker.sequence.Seq.notes
import com.alnetec.loopmaker.sequence.Seq.options
import com.alnetec.loopmaker.sequence.Seq.row
import com.alnetec.loopmaker.sequence.Seq.shown
import com.alnetec.loopmaker.sequence.Seq.text
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.voicing.KeyVoicing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoopSettingsTest {

    @Test
    fun aChosenSoundFontReachesTheSynthTheLoopAndThePreferences() {
        val s = Seq.start()
        s.click(R.id.instView)
        // Clicking instView opens instPop, where fontSpinner lives.
        assertTrue(s.shown(R.id.instPop))
        val spinner = s.findViewById<Spinner>(R.id.fontSpinner)
        for ((font, bankProgram) in listOf("Rhodes EP 1" to "8 4", "Drawbar Organ" to "0 16")) {
            val mark = AppHost.synthMark()
            Seq.pick(spinner, font)
            val (bank, program) = bankProgram.split(" ")
            // Each font sends exactly two calls on channel 1, a bank change and then a program
            // change. Rhodes EP 1 gives 8 and 4; Drawbar Organ gives 0 and 16.
            assertEquals(listOf("bankChange 1 $bank", "programChange 1 $program"), AppHost.synthSince(mark))
            assertEquals(font, s.text(R.id.instView))
            assertEquals(font, s.loopInfor.soundFont)
            assertEquals(font, s.options().getString("soundFont", ""))
        }
    }

    @Test
    fun tempoSwingHumanAndTimeSignatureGoToTheLoopAndThePreferences() {
        val s = Seq.start()
        s.click(R.id.bpmView)
        assertTrue(s.shown(R.id.bpmPop))
        // The tempo is the seek position plus 40: 80 gives 120, and 170 gives 210.
        s.drag(R.id.bpmSeekBar, 80)
        assertEquals(listOf("120", "120", "120"), listOf(s.text(R.id.bpmView), "${s.loopInfor.bpm}", "${s.options().getInt("bpm", 0)}"))
        s.drag(R.id.bpmSeekBar, 170)
        assertEquals(listOf("210", "210", "210"), listOf(s.text(R.id.bpmView), "${s.loopInfor.bpm}", "${s.options().getInt("bpm", 0)}"))

        s.click(R.id.swingView)
        s.drag(R.id.swingSeekBar, 37)                  // snaps down to steps of ten
        // The view shows the swing with a percent sign, while loopInfor keeps the bare number.
        assertEquals("30%" to 30, s.text(R.id.swingView) to s.loopInfor.swing)
        s.click(R.id.humanView)
        s.drag(R.id.humanSeekBar, 4)
        // Human is shown with an H prefix, so a value of 4 reads H4.
        assertEquals("H4" to 4, s.text(R.id.humanView) to s.loopInfor.human)

        s.click(R.id.beatToggle)
        s.click(R.id.beatNum_3)
        // Picking a beat count closes timeSigPop at once.
        assertFalse(s.shown(R.id.timeSigPop))
        assertEquals(listOf("3/4", "3", "3"), listOf(s.text(R.id.beatToggle), "${s.loopInfor.beatNum}", "${s.options().getInt("beatNum", 0)}"))
        // measure(0, 0) passes unspecified specs, so the width is the grid's own width. Dividing
        // it by 44 counts its slots.
        assertEquals(3 * 4, s.noteInput.let { it.measure(0, 0); it.measuredWidth } / 44)   // the grid: 3 beats of 4 slots
        s.click(R.id.beatToggle)
        val typed = s.findViewById<EditText>(R.id.beatNumEt)
        typed.setText("7")
        typed.onEditorAction(EditorInfo.IME_ACTION_NEXT)    // another keyboard action: ignored
        assertEquals("3/4", s.text(R.id.beatToggle))
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Picking the 8 keeps the 7 typed before, giving 7/8.
        s.click(R.id.beatVal_8)
        assertEquals("", typed.text.toString())        // a preset clears the typed beats
        assertEquals(listOf("7/8", "7", "8", "7", "8"), listOf(s.text(R.id.beatToggle), "${s.loopInfor.beatNum}", "${s.loopInfor.beatVal}",
            "${s.options().getInt("beatNum", 0)}", "${s.options().getInt("beatVal", 0)}"))
        // The next screen restores both parts of the time signature from the preferences.
        val next = AppHost.launch<PlayerSequence>(Intent(s, PlayerSequence::class.java))
        // A fresh PlayerSequence shows 7/8, so it reads both beatNum and beatVal back from the
        // preferences.
        assertEquals("7/8", next.findViewById<Button>(R.id.beatToggle).text.toString())
    }

    @Test
    fun barsSubdivisionChordVoicingTopNoteAndLatencyGoToTheLoopAndThePreferences() {
        val s = Seq.start()
        // These two notes on the kc_voice_1 row are the pattern that the subdivision change
        // converts below.
        s.note(s.row("kc_voice_1"), 0, 0)
        s.note(s.row("kc_voice_1"), 1, 1)
        s.click(R.id.moreImgBtn)
        assertTrue(s.shown(R.id.moreCtr))

        s.click(R.id.barView)
        s.click(R.id.bar_4)
        // A bar preset sets the view, sampleBar and the preference together.
        assertEquals(listOf("4", "4", "4"), listOf(s.text(R.id.barView), "${s.loopInfor.sampleBar}", "${s.options().getInt("sampleBar", 0)}"))
        s.click(R.id.barView)
        val bars = s.findViewById<EditText>(R.id.barEt)
        bars.setText("x")                              // not a number: ignored
        bars.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(4, s.sampleBar)
        bars.setText("3")
        bars.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("3", "3", "3"), listOf(s.text(R.id.barView), "${s.loopInfor.sampleBar}", "${s.options().getInt("sampleBar", 0)}"))
        // Three bars of four beats of four slots give 48 slots.
        assertEquals(3 * 4 * 4, s.noteInput.let { it.measure(0, 0); it.measuredWidth } / 44)

        s.click(R.id.swingView)
        s.drag(R.id.swingSeekBar, 50)
        s.click(R.id.converter)                        // convert the pattern on a change of grid
        // The converter state is saved at once, under convert.
        assertTrue(s.options().getBoolean("convert", false))
        s.click(R.id.divView)
        s.click(R.id.div_6)                            // sixteenth triplets
        // With conversion on, the two notes come out rewritten for the triplet grid. The swing of
        // 50 set above is reset to 0 with the change.
        assertEquals(listOf("1/1/0 3001 90 160 0 0 0 2", "1/1/160 3001 90 80 0 0 0 2"), s.notes())
        assertEquals(listOf("6", "6", "0%", "0"), listOf("${s.loopInfor.subdivision}", "${s.options().getInt("subdivision", 0)}", s.text(R.id.swingView), "${s.loopInfor.swing}"))
        s.drag(R.id.swingSeekBar, 20)                  // no swing on triplets
        // The refusal is read from the latest toast, and the swing stays at 0.
        assertEquals("Available only on straight beats", Seq.lastToast())
        assertEquals("0%" to 0, s.text(R.id.swingView) to s.loopInfor.swing)
        s.click(R.id.converter)
        s.click(R.id.divView)
        s.click(R.id.div_4)                            // converter off: the pattern stays as it is
        assertEquals(listOf("1/1/0 3001 90 160 0 0 0 2", "1/1/160 3001 90 80 0 0 0 2"), s.notes())
        // The subdivision of 4 is still saved though the notes are left alone, and convert now
        // reads false.
        assertEquals(4 to false, s.options().getInt("subdivision", 0) to s.options().getBoolean("convert", true))

        s.click(R.id.chordView)
        assertTrue(s.shown(R.id.chordPop) && s.shown(R.id.voicePop) && s.shown(R.id.topNotePop))
        s.click(R.id.chord_mi)
        // The view shows Cm, while the loop and the preference keep the three-part form C:mi:C.
        assertEquals(listOf("Cm", "C:mi:C", "C:mi:C"), listOf(s.text(R.id.chordView), s.loopInfor.sampleChord, s.options().getString("sampleChord", "")))
        // Voicing buttons carry Int tags. After this, the chord view shows the voicing's name from
        // KeyVoicing.keyToStr instead of the chord.
        s.findViewById<android.view.View>(R.id.voicePop).findViewWithTag<android.view.View>(5).performClick()
        assertEquals(listOf(KeyVoicing.keyToStr(5), "5", "5"), listOf(s.text(R.id.chordView), "${s.loopInfor.voicing}", "${s.options().getInt("voicing", 0)}"))
        s.click(R.id.range_5)
        // range_5 gives 72 + 7 = 79.
        assertEquals(72 + 7, s.loopInfor.topNote)
        s.findViewById<android.view.View>(R.id.topNoteLine2).findViewWithTag<android.view.View>("2").performClick()
        // Top-note buttons carry String tags, unlike the voicing buttons. Tag "2" gives 74, and it
        // is saved as well.
        assertEquals(74 to 74, s.loopInfor.topNote to s.options().getInt("topNote", 0))

        s.click(R.id.adjView)
        assertEquals("0", s.text(R.id.adjView))
        s.drag(R.id.adjSeekBar, 70)
        // Seek position 70 shows 200, while Timing.VIEW_LATENCY and the saved viewLatency both
        // hold its negative, -200.
        assertEquals(listOf("200", "-200", "-200"), listOf(s.text(R.id.adjView), "${Timing.VIEW_LATENCY}", "${s.options().getInt("viewLatency", 0)}"))
        s.click(R.id.adjView)
        // A second click on adjView shows the sync text in place of the number.
        assertEquals(s.getString(R.string.sync), s.text(R.id.adjView))
    }
}
