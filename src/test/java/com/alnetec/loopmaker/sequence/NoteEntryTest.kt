/*
 * Checks note entry on the sequencer grid through the Seq helpers: two taps on a row enter a note
 * spanning the first to the second slot, which is stored as a note string and drawn as a
 * rectangle. Other tests choose the degree rows with the palette, then tap an entered note to open
 * the editor; its controls rewrite that note and, for slurs and slides, the note after it. The
 * note list is compared after each step.
 */
package com.alnetec.loopmaker.sequence

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.sequence.Seq.click
import com.alnetec.loopmaker.AppHost.drag
import com.alnetec.loopmaker.sequence.Seq.drag
import com.alnetec.loopmaker.sequence.Seq.drawnNotes
import com.alnetec.loopmaker.sequence.Seq.note
import com.alnetec.loopmaker.sequence.Seq.notes
import com.alnetec.loopmaker.sequence.Seq.palette
import com.alnetec.loopmaker.sequence.Seq.row
import com.alnetec.loopmaker.sequence.Seq.shown
import com.alnetec.loopmaker.sequence.Seq.tap
import com.alnetec.loopmaker.sequence.Seq.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteEntryTest {

    /**
     * Worked drawing: kc_chord is row 5, so its note spans 5 * 45 + 11 = 236 to 258, and slots 0
     * to 1 span 0 to 88; kc_voice_1 is row 0, slots 4 to 7 span 176 to 352; kc_voice_2 is row 1,
     * slot 9 spans 396 to 440.
     */
    @Test
    fun twoTapsInARowEnterANoteThatIsStoredAndDrawn() {
        val s = Seq.start()
        s.note(s.row("kc_chord"), 0, 1)      // beat 1, two sixteenths
        s.note(s.row("kc_voice_1"), 4, 7)    // beat 2, the whole beat
        s.note(s.row("kc_voice_2"), 9, 9)    // beat 3 "e", one slot
        s.tap(s.row("kc_voice_3"), 14); s.tap(s.row("kc_voice_3"), 12)   // end left of the start: no note

        // bar/beat/tick degree velocity duration start end tech octave
        assertEquals(listOf("1/1/0 3000 90 240 0 0 0 2", "1/2/0 3001 90 480 0 0 0 2", "1/3/120 3002 90 120 0 0 0 2"), s.notes())
        // 44 px a sixteenth, 45 px a row, drawn a quarter row in from the lines
        assertEquals(listOf("0 236 88 258", "176 11 352 33", "396 56 440 78"), s.drawnNotes())
    }

    @Test
    fun theSameDegreeInAnotherOctaveAtOnePositionIsKeptApartAndAPedalHolds() {
        val s = Seq.start()
        // Puts the rows used below on the grid.
        s.palette("k4_root", "k3_root", "kf_pedal")
        s.note(s.row("k4_root"), 0, 0)
        s.note(s.row("k3_root"), 0, 1)      // degree 0 again, an octave lower: stored as 200
        s.note(s.row("kf_pedal"), 0, 3)     // a pedal is entered as sustain (302)
        assertEquals(listOf("1/1/0 0 90 120 0 0 0 4", "1/1/0 200 90 240 0 0 0 3", "1/1/0 4000 90 480 0 0 302 2"), s.notes())
        // Each drawn top is row * 45 + 11, so dividing by 45 gives the row back, showing that the
        // three notes at slot 0 sit on three separate rows.
        val rows = s.drawnNotes().map { it.split(" ")[1].toInt() / 45 }
        assertEquals(listOf(s.row("k4_root"), s.row("k3_root"), s.row("kf_pedal")), rows)
    }

    @Test
    fun theEditorChangesTheTappedNoteAndItsNeighbour() {
        val s = Seq.start()
        s.palette("k4_3rd", "k4_root", "kf_pedal")
        s.note(s.row("k4_3rd"), 0, 1)
        s.note(s.row("k4_root"), 2, 3)
        s.note(s.row("kf_pedal"), 4, 7)
        s.note(s.row("kc_chord"), 8, 9)
        s.note(s.row("kc_chord"), 10, 11)

        // Tapping an existing note opens the editor for it instead of starting a new note.
        s.tap(s.row("k4_3rd"), 0)
        assertTrue(s.shown(R.id.editorLayout) && s.shown(R.id.noteModeLayout))
        assertEquals("90", s.text(R.id.veloView))
        // The velocity follows the seek bar from 90 to 110.
        s.drag(R.id.veloBar, 110)
        s.click(R.id.slur)                   // slur onto the next note
        // The slur marks the tapped note with technique 1 and its neighbour with 3.
        assertEquals(listOf("1/1/0 4 110 240 0 0 1 4", "1/1/240 0 90 240 0 0 3 4"), s.notes().take(2))
        // Clicked again, the slur is taken off before the other edits.
        s.click(R.id.slur)
        s.click(R.id.du_32)
        s.drag(R.id.startSeekBar, 25)
        s.click(R.id.octave_up)
        s.click(R.id.fix_mi)
        s.click(R.id.nextNote)
        s.click(R.id.syncopation)
        // Duration 60 comes from du_32, octave 5 from octave_up and velocity stays at 110; the
        // neighbour keeps technique 0.
        assertEquals(listOf("1/1/0 -103 110 60 5 -5 1000 5", "1/1/240 0 90 240 0 0 0 4"), s.notes().take(2))
        s.click(R.id.editorClose)
        assertFalse(s.shown(R.id.editorLayout))

        // A pedal note opens the pedal controls; sostenuto changes its technique from 302 to 301.
        s.tap(s.row("kf_pedal"), 5)
        assertTrue(s.shown(R.id.pedalModeLayout))
        s.click(R.id.sostenutoPedal)
        s.click(R.id.editorClose)
        s.tap(s.row("kc_chord"), 10)
        assertTrue(s.shown(R.id.chordModeLayout))
        s.click(R.id.halfUpSlide)            // the last note has no next note to slide to
        assertEquals("Please enter the next note first.", Seq.lastToast())
        assertFalse(s.findViewById<android.widget.Switch>(R.id.halfUpSlide).isChecked)
        s.click(R.id.editorClose)
        s.tap(s.row("kc_chord"), 8)
        // On the note at slot 8 the slide marks it 201 and its neighbour 203.
        s.click(R.id.halfUpSlide)
        assertEquals(listOf("1/2/0 4000 90 480 0 0 301 2", "1/3/0 3000 90 240 0 0 201 2", "1/3/240 3000 90 240 0 0 203 2"), s.notes().drop(2))
        s.click(R.id.halfBelow)              // a step instead of the slide frees the next note
        assertEquals(listOf("1/3/0 3000 90 240 0 0 101 2", "1/3/240 3000 90 240 0 0 0 2"), s.notes().drop(3))
        // Deleting closes the editor and drops the note at 1/3/0, so the neighbour moves up to
        // fourth place.
        s.click(R.id.editorDel)
        assertFalse(s.shown(R.id.editorLayout))
        assertEquals(listOf("1/3/240 3000 90 240 0 0 0 2"), s.notes().drop(3))
    }

    /**
     * With a slur in place, syncopation on the first note sets it to 1000 and returns its partner
     * to technique 0.
     */
    @Test
    fun syncopationOnTheFirstNoteOfASlurFreesTheSecond() {
        val s = Seq.start()
        s.palette("k4_3rd")
        val r = s.row("k4_3rd")
        s.note(r, 0, 1); s.note(r, 2, 3)
        s.tap(r, 0)
        s.click(R.id.slur)
        s.click(R.id.syncopation)
        assertEquals(listOf("1/1/0 4 90 240 0 0 1000 4", "1/1/240 4 90 240 0 0 0 4"), s.notes())
    }
}
