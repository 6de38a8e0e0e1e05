/*
 * Drives chord entry on the song screen through the SongScreen helpers and reads back three
 * things: the chord map, the slot labels and the synth calls AppHost records. The first test fills
 * four bars with a plain chord, a slash chord, a rest and a sharp-spelled chord, then transposes
 * them and switches the grid resolution. The second test checks the guide voicing of a single
 * seventh chord. Chords print as "bar:beat:tick=root:quality:bass::" with an empty root and bass
 * for a rest.
 */
package com.alnetec.loopmaker.song

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.song.SongScreen.chord
import com.alnetec.loopmaker.song.SongScreen.chords
import com.alnetec.loopmaker.song.SongScreen.note
import com.alnetec.loopmaker.song.SongScreen.quality
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.slotCount
import com.alnetec.loopmaker.song.SongScreen.tap
import com.alnetec.loopmaker.song.SongScreen.touch
import com.alnetec.sequencer.chaser.BarChaser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongChordsTest {

    @Test
    fun notesAndQualitiesEnterChordsSlashRestsSpellingTransposeAndGrid() {
        val song = SongScreen.open()
        // The mark is taken before any entry, so synthSince(mark) holds only the sounds made by
        // this test's entries.
        val mark = AppHost.synthMark()
        chord(song, 1, "C", "ma_7")
        chord(song, 2, "A", "mi_7")
        // Slash chord: hold the slash button and press the bass note.
        touch(quality(song, "slash"), MotionEvent.ACTION_DOWN)
        tap(note(song, "G"))
        touch(quality(song, "slash"), MotionEvent.ACTION_UP)
        // Slot 3 with the rest quality stores an entry with empty root and bass, which the grid
        // shows as "__".
        tap(slot(song, 3))
        tap(quality(song, "rest"))
        // Sharp spelling.
        tap(note(song, "R"))
        assertEquals("C#", song.findViewById<Button>(R.id.Db).text)
        assertEquals("sharp", song.prefsHandler.optionSetting.getString("note_flag", ""))
        chord(song, 4, "C#", "dom_7")
        // A note alone on an empty slot only sounds; it enters nothing.
        tap(slot(song, 5))
        tap(note(song, "E"))

        assertEquals(listOf("1:1:0=C:ma_7:C::", "2:1:0=A:mi_7:G::", "3:1:0=:rest:::", "4:1:0=C#:dom_7:C#::"), chords(song))
        assertEquals(listOf("CM7", "Am7/G", "__", "C#7"), (1..4).map { slot(song, it).text.toString() })
        // The guide sounds the bass (channel 0) and the chord (channel 1) while entering.
        val calls = AppHost.synthSince(mark)
        // Key 36 is a C, the root of bar 1's chord, sounded on the bass channel.
        assertTrue(calls.any { it.startsWith("noteOn 0 36 ") })
        assertTrue(calls.count { it.startsWith("noteOn 1 ") } >= 4)

        // Transposing moves root and bass together by one semitone: C becomes C#, A over G becomes
        // A# over G#, and C# becomes D, while the rest stays empty. Two steps down then land one
        // semitone below the start, so C becomes B.
        song.findViewById<View>(R.id.trans_up).performClick()
        assertEquals(listOf("1:1:0=C#:ma_7:C#::", "2:1:0=A#:mi_7:G#::", "3:1:0=:rest:::", "4:1:0=D:dom_7:D::"), chords(song))
        assertEquals("A#m7/G#", slot(song, 2).text.toString())
        song.findViewById<View>(R.id.trans_down).performClick()
        song.findViewById<View>(R.id.trans_down).performClick()
        assertEquals(listOf("1:1:0=B:ma_7:B::", "2:1:0=G#:mi_7:F#::", "3:1:0=:rest:::", "4:1:0=C:dom_7:C::"), chords(song))

        // Grid resolution: four slots a bar and a chord on beat 3, then eight and sixteen a bar.
        song.findViewById<RadioButton>(R.id.v_4).isChecked = true
        // slotCount is slots per bar times tableBar, so v_4 gives four slots for each bar.
        assertEquals(4 * song.tableBar, slotCount(song))
        // beat = 3 stores the chord at BarChaser(1, 3, 0), beside bar 1's beat-1 chord.
        chord(song, 1, "F", "ma", beat = 3)
        assertEquals("F:ma:F::", song.chordList[BarChaser(1, 3, 0)].toString())
        song.findViewById<RadioButton>(R.id.v_8).isChecked = true
        assertEquals(8 * song.tableBar, slotCount(song))
        song.findViewById<RadioButton>(R.id.v_16).isChecked = true
        assertEquals(16 * song.tableBar, slotCount(song))
        // At sixteen a bar, slot(song, 1, 3, 0) addresses bar 1, beat 3, tick 0, which still shows
        // F.
        assertEquals("F", slot(song, 1, 3, 0).text.toString())
        song.findViewById<RadioButton>(R.id.v_1).isChecked = true
        // With one slot a bar, bar 1 lists both of its chords in order: "BM7 F".
        assertEquals("BM7 F", slot(song, 1).text.toString())
        assertEquals("v_1", song.prefsHandler.optionSetting.getString("masterView", ""))
    }

    @Test
    fun aSeventhChordsGuideSoundsItsBassUnderItsFourTones() {
        val song = SongScreen.open()
        val mark = AppHost.synthMark()
        chord(song, 1, "C", "dom_7")
        // The third field of each channel 1 noteOn is the key number.
        val keys = AppHost.synthSince(mark).filter { it.startsWith("noteOn 1 ") }.map { it.split(" ")[2].toInt() }
        // Pitch classes 0, 4, 7 and 10 are C, E, G and Bb, the four tones of C dom_7.
        assertEquals(setOf(0, 4, 7, 10), keys.map { it % 12 }.toSet())
        // Key 48 is the only key in 40..51 with key % 12 == 0, so this asserts a C at that height
        // among the chord channel's keys.
        assertTrue("$keys", keys.any { it in 40..51 && it % 12 == 0 })
    }
}
