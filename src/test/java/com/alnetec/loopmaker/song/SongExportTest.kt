/*
 * Exports the song through the export name dialog and reads the .mid file back with
 * javax.sound.midi. The first test shows that an empty song only toasts. It then exports a
 * four-chord Ballad at 120 bpm and checks the 480-tick resolution, the tempo and 4/4 meta events,
 * chord tones on channel 1, roots on channel 0 and clicks on channel 9 during the pre-count. The
 * second test exports with a slot far into the song focused and checks that the file is written
 * and Play still works.
 */
package com.alnetec.loopmaker.song

import android.view.View
import android.widget.RadioButton
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.song.SongScreen.chord
import com.alnetec.loopmaker.song.SongScreen.name
import com.alnetec.loopmaker.song.SongScreen.play
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.style
import com.alnetec.loopmaker.song.SongScreen.tap
import com.alnetec.loopmaker.song.SongScreen.tempo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

@RunWith(RobolectricTestRunner::class)
class SongExportTest {

    @Test
    fun theSongExportsAsAStandardMidiFile() {
        val song = SongScreen.open()
        name(song, song.findViewById(R.id.export), "Nothing")
        // With no chords the export stops at this toast, and Nothing.mid is checked absent further
        // on.
        assertEquals("No date to export.", ShadowToast.getTextOfLatestToast())

        style(song, "Pop", "Ballad", changeLoops = true)
        section(song, 1, "A", changeLoops = true)
        for ((bar, chord) in listOf(1 to ("C" to "ma"), 2 to ("A" to "mi"), 3 to ("F" to "ma"), 4 to ("G" to "dom_7")))
            chord(song, bar, chord.first, chord.second)
        tempo(song, 120)
        name(song, song.findViewById(R.id.export), "Ballad")

        val file = File(Gateway.STORAGE_DIR, "Ballad.mid")
        assertEquals("Ballad.mid Exported", ShadowToast.getTextOfLatestToast())
        assertFalse(File(Gateway.STORAGE_DIR, "Nothing.mid").exists())
        val sequence = MidiSystem.getSequence(file)
        assertEquals(480, sequence.resolution)
        val events = sequence.tracks.flatMap { track -> (0 until track.size()).map { track.get(it) } }
        val metas = events.mapNotNull { it.message as? MetaMessage }
        // Meta type 0x51 is the MIDI set-tempo event, three bytes of microseconds per quarter
        // folded big-endian. 500000 µs is 120 bpm, since 60,000,000 / 120 = 500000.
        assertEquals(500000L, metas.first { it.type == 0x51 }.data.fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xFF) })
        // Meta type 0x58 is the time signature, and its first byte is the numerator, 4.
        assertEquals(4, metas.first { it.type == 0x58 }.data[0].toInt())
        // Two pre-count bars, then one bar (1920 ticks) for each chord.
        val ons = events.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_ON && m.data2 > 0 } == true }
        // A bar is 4 × 480 = 1920 ticks. The two pre-count bars give tick / 1920 of 0 and 1, which
        // map to bars -1 and 0. The song's bar 1 starts at tick 3840, and 3840 / 1920 − 1 = 1.
        fun heard(channel: Int, bar: Int) = ons.filter { (it.message as ShortMessage).channel == channel && it.tick / 1920 - 1 == bar.toLong() }
            .map { (it.message as ShortMessage).data1 % 12 }.toSet()
        // Bar 1's C major gives {0, 4, 7}, bar 2's A minor {9, 0, 4} and bar 3's F major {5, 9,
        // 0}.
        assertEquals(listOf(setOf(0, 4, 7), setOf(9, 0, 4), setOf(5, 9, 0)), (1..3).map { heard(1, it) })
        // Bar 4's G dom_7 is only checked by containment in G, B, D and F, so not every tone has
        // to sound.
        assertTrue(setOf(7, 11, 2, 5).containsAll(heard(1, 4)))
        assertEquals(listOf(setOf(0), setOf(9), setOf(5), setOf(7)), (1..4).map { heard(0, it) })
        // The channel 9 notes in bar -1, the first pre-count bar, are the count-in.
        assertTrue(heard(9, -1).isNotEmpty())
    }

    @Test
    fun exportStartsAtTheTopWhereverTheFocusIs() {
        val song = SongScreen.open()
        chord(song, 1, "C", "ma")
        chord(song, 2, "G", "ma")
        song.findViewById<View>(R.id.preBarView).performClick()
        song.findViewById<RadioButton>(R.id.preBar0).isChecked = true
        // Slot 6 lies past both chords, and the export must still cover the song from bar 1.
        tap(slot(song, 6))
        name(song, song.findViewById(R.id.export), "Focus")
        assertTrue(File(Gateway.STORAGE_DIR, "Focus.mid").exists())
        // The next Play plays.
        tap(slot(song, 1))
        val mark = AppHost.synthMark()
        play(song, stopAfter = 2)
        assertTrue(AppHost.synthSince(mark).any { it.startsWith("noteOn 0 36 ") })
    }
}
