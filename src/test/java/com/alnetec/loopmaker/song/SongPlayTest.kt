/*
 * Plays the song screen and checks the bars it shows and the synth calls it makes. heard splits
 * the recorded noteOn calls into channel 1's pitch classes and the count of channel 9 calls before
 * channel 1's first note. The first test covers the repeat bar, the pre-count, and stopping at the
 * end once repeatAtEnd is off. bassOfBar1 plays bar 1 once and returns channel 0's pitch classes.
 * It is used to check that an off-beat chord sounds only when it changes and that a del8 chord
 * still sounds.
 */
package com.alnetec.loopmaker.song

import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.Switch
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.song.SongScreen.chord
import com.alnetec.loopmaker.song.SongScreen.note
import com.alnetec.loopmaker.song.SongScreen.play
import com.alnetec.loopmaker.song.SongScreen.quality
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.style
import com.alnetec.loopmaker.song.SongScreen.tap
import com.alnetec.loopmaker.song.SongScreen.tempo
import com.alnetec.loopmaker.song.SongScreen.touch
import com.alnetec.loopmaker.support.setting.OptionActivity
import com.alnetec.sequencer.chaser.BarChaser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SongPlayTest {

    /** Pitch classes of the keyboard's (channel 1) notes, and the clicks before its first note. */
    private fun heard(calls: List<String>): Pair<Set<Int>, Int> {
        // Each call is split on spaces, so field 1 is the channel and field 2 the key.
        val ons = calls.filter { it.startsWith("noteOn ") }.map { it.split(" ") }
        val firstKey = ons.indexOfFirst { it[1] == "1" }
        return Pair(ons.filter { it[1] == "1" }.map { it[2].toInt() % 12 }.toSet(),
            ons.take(firstKey).count { it[1] == "9" })
    }

    @Test
    fun theSongPlaysItsChordsThroughItsLoopsWithPreCountAndRepeat() {
        val song = SongScreen.open()
        style(song, "Pop", "Ballad", changeLoops = true)
        section(song, 1, "A", changeLoops = true)
        chord(song, 1, "C", "ma")
        chord(song, 2, "G", "ma")
        tap(slot(song, 2))
        // confirmLast with slot 2 focused makes bar 2 the repeat bar, as repeatBar 2 below shows.
        song.findViewById<View>(R.id.confirmLast).performClick()
        tempo(song, 220)
        song.findViewById<View>(R.id.preBarView).performClick()
        song.findViewById<RadioButton>(R.id.preBar1).isChecked = true
        // The pre-count choice is stored in optionSetting as preCount 1.
        assertEquals(listOf(2, 220, 1), listOf(song.repeatBar, song.bpm, song.prefsHandler.optionSetting.getInt("preCount", -1)))

        // Playing cannot start after the repeat bar.
        tap(slot(song, 3))
        // The start bar 3 comes after repeat bar 2, so play is refused with this toast.
        song.findViewById<View>(R.id.seq_play).performClick()
        assertEquals("The start bar must be less than the repeat bar.", ShadowToast.getTextOfLatestToast())
        assertFalse(song.isRunning)

        // One pre-count bar (shown as -1), bars 1 and 2, and round again; then Stop. The keyboard
        // plays C and G chords (E and B only in one of them), after the pre-count's four clicks.
        tap(slot(song, 1))
        var mark = AppHost.synthMark()
        // play returns the bar labels shown in order. Here that is -1 for the pre-count, then 1
        // and 2, then 1 again at the repeat, stopping after four.
        assertEquals(listOf("-1", "1", "2", "1"), play(song, stopAfter = 4))
        assertFalse(song.isRunning)
        val repeated = heard(AppHost.synthSince(mark))
        // C major is {0, 4, 7} and G major is {7, 11, 2}. Requiring 4 and 11 shows both chords
        // sounded, and the subset check rules out any other pitch class.
        assertTrue("$repeated", repeated.first.containsAll(listOf(4, 11)) && listOf(0, 2, 4, 7, 11).containsAll(repeated.first))
        // At least four channel 9 calls come before the first chord, the four clicks of the one
        // pre-count bar.
        assertTrue("$repeated", repeated.second >= 4)

        // No pre-count, and the song stops by itself at its end when it is not to repeat.
        song.findViewById<RadioButton>(R.id.preBar0).isChecked = true
        song.findViewById<View>(R.id.optionBtn).performClick()
        val options = AppHost.follow<OptionActivity>()!!
        // Turning repeatAtEndSw off is what lets play end by itself after the last bar.
        options.findViewById<Switch>(R.id.repeatAtEndSw).isChecked = false
        options.finish()
        mark = AppHost.synthMark()
        // Without stopAfter, play returns once the song stops, here after bars 1 and 2 played
        // once.
        assertEquals(listOf("1", "2"), play(song))
        assertFalse(song.isRunning)
        assertEquals(View.VISIBLE, song.findViewById<View>(R.id.seq_play).visibility)
        val once = heard(AppHost.synthSince(mark))
        // With no pre-count, at most one channel 9 call may come before the first chord.
        assertTrue("$once", once.first.containsAll(listOf(4, 11)) && once.second <= 1)
    }

    /** Plays bar 1 once at 220 bpm, with eight slots a bar, and returns the bass's (channel 0) pitch classes. */
    private fun bassOfBar1(song: PlayerSong): List<Int> {
        tap(slot(song, 1))
        song.findViewById<View>(R.id.confirmLast).performClick()
        tempo(song, 220)
        song.findViewById<View>(R.id.optionBtn).performClick()
        AppHost.follow<OptionActivity>()!!.run { findViewById<Switch>(R.id.repeatAtEndSw).isChecked = false; finish() }
        val mark = AppHost.synthMark()
        play(song)
        // Keys are reduced mod 12, so key 36 gives 0 (C) and key 40 gives 4 (E).
        return AppHost.synthSince(mark).filter { it.startsWith("noteOn 0 ") }.map { it.split(" ")[2].toInt() % 12 }
    }

    @Test
    fun aChordOffTheBeatSoundsAgainOnlyWhenItChanges() {
        val song = SongScreen.open()
        song.findViewById<RadioButton>(R.id.v_8).isChecked = true
        chord(song, 1, "C", "ma")
        // Tick 240 is half of a 480-tick beat, the off-beat eighth in the v_8 grid.
        chord(song, 1, "C", "ma", beat = 2, tick = 240)     // the same chord: no new bass
        chord(song, 1, "C", "ma", beat = 3, tick = 240)     // C over E: its bass sounds
        touch(quality(song, "slash"), MotionEvent.ACTION_DOWN)
        tap(note(song, "E"))
        touch(quality(song, "slash"), MotionEvent.ACTION_UP)
        // The bass sounds C for beat 1 and E for the slash chord, and the repeated C between them
        // adds nothing.
        assertEquals(listOf(0, 4), bassOfBar1(song))
    }

    @Test
    fun aChordOffTheBeatDelayedByAnEighthSoundsOnTheNextBeat() {
        val song = SongScreen.open()
        song.findViewById<RadioButton>(R.id.v_8).isChecked = true
        chord(song, 1, "C", "ma")
        chord(song, 1, "G", "ma", beat = 2, tick = 240)
        // The delay quality on the focused chord stores del8 in its fourth field.
        tap(quality(song, "delay"))
        assertEquals("G:ma:G:del8:", song.chordList[BarChaser(1, 2, 240)].toString())
        // Bar 1's bass gives C and then G, so the delayed chord still sounds its root once.
        assertEquals(listOf(0, 7), bassOfBar1(song))
    }
}
