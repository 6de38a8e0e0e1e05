package com.alnetec.loopmaker.sequence

import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.sequence.Seq.click
import com.alnetec.loopmaker.sequence.Seq.note
import com.alnetec.loopmaker.sequence.Seq.play
import com.alnetec.loopmaker.sequence.Seq.row
import com.alnetec.loopmaker.sequence.Seq.shown
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.voicing.GuitarVoicing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    @Test
    fun playSoundsEachNoteOnItsBeatWithTheMetronomeAndStopSilencesAll() {
        val s = Seq.start()
        s.note(s.row("kc_voice_1"), 0, 1)     // beat 1: the top voice of C (G4)
        s.note(s.row("kc_voice_2"), 4, 5)     // beat 2: the middle voice (E4)
        s.note(s.row("kc_chord"), 8, 11)      // beat 3: the whole chord
        val calls = s.play(2100)              // 100 bpm: a beat every 600 ms, events 500 ms ahead
        fun at(call: String) = calls.first { it.second.startsWith(call) }.first

        val clicks = calls.filter { it.second.startsWith("noteOn 9 ") }
        assertEquals(listOf("noteOn 9 34 90", "noteOn 9 33 90", "noteOn 9 33 90"), clicks.take(3).map { it.second })
        val beat1 = clicks[0].first
        assertTrue("first beat at $beat1 ms", beat1 in 400..1000)
        for ((n, click) in clicks.withIndex()) near(beat1 + 600 * n, click.first)
        near(beat1, at("noteOn 1 67"))
        near(beat1 + 600, at("noteOn 1 64"))
        near(beat1 + 300, at("noteOff 1 67"))          // two sixteenths: 240 ticks of 1.25 ms
        for (key in listOf(67, 64, 60)) near(beat1 + 1200, calls.last { it.second.startsWith("noteOn 1 $key ") }.first)

        val mark = AppHost.synthMark()
        s.click(R.id.seq_stop)
        Thread.sleep(700)                              // past every event that was scheduled ahead
        val after = AppHost.synthSince(mark)
        assertEquals((0..15).map { "allSoundOff $it" }, after.filter { it.startsWith("allSoundOff") })
        assertFalse(after.any { it.startsWith("noteOn") })
        assertFalse(s.isRunning)
        assertTrue(s.shown(R.id.seq_play) && !s.shown(R.id.seq_stop))
    }

    @Test
    fun playbackRunsOnOneLoopThreadAndOneEventThreadAndTheLoopThreadEndsWhenItStops() {
        val s = Seq.start()
        s.note(s.row("kc_chord"), 0, 3)
        s.play(1000)
        assertEquals(listOf(1, 1), listOf(s.processLoop.loopExecutor.poolSize, Sequencer.EVENT.eventExecutor.poolSize))
        s.click(R.id.seq_stop)
        Thread.sleep(1500)
        assertEquals(0, s.processLoop.loopExecutor.poolSize)
        // Played again, the loop gets a thread again.
        assertTrue(s.play(1000).any { it.second.startsWith("noteOn 1 ") })
        s.click(R.id.seq_stop)
    }

    @Test
    fun theEngineGivesEachSoundAndChordItsOwnNotes() {
        // With every group loaded, the guitar's Jazz 1 stays a guitar patch (bank 0, program 26).
        assertEquals(listOf(0, 26), BankProgram("all").getBankProg("Jazz 1")!!.toList())
        // A channel with no range of its own keeps its note.
        assertEquals(listOf(61, 61), listOf(RhinoUtil.limitFinalNoteRange(9, 61), RhinoUtil.limitBaseBassRange(9, 61)))
        // A quality without a guitar shape is voiced from its formula, in the chord's key: D on
        // the fifth-string layout, C# spelled sharp, and A on the sixth-string layout with its seventh.
        val guitar = GuitarVoicing()
        fun voiced(root: String) = guitar.dispatchVoicing(ChordInfor(root, "mi_7_b5b13", root, "", ""), GuitarVoicing.MOVE)!!
        assertEquals(2, voiced("D")[0] % 12)
        assertEquals(listOf(1, 6), voiced("C#").let { listOf(it[0] % 12, it.toSet().size) })
        assertEquals(listOf(0, 3, 10, 14, 17, 20), voiced("A").let { v -> v.map { it - v[0] } })
    }

    private fun near(expected: Long, actual: Long) =
        assertTrue("expected about $expected ms, was $actual", abs(expected - actual) <= 120)
}
