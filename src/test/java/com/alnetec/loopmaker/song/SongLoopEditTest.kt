/*
 * Tests the round trip between the song screen and the sequencer opened to edit a song loop
 * (MODI_LOOP). sequencer presses modiLoopBtn and runs the given start action. It then launches the
 * requested PlayerSequence, applies the edit, presses the sequencer's song button and hands its
 * result back to the song. Each loop sits in loopList as JSON keyed by its starting bar, and infor
 * reads that JSON's loopInfors object. song() prepares Pop Ballad with section A at bar 1 and
 * Arpeggio Eighths at bar 3.
 */
package com.alnetec.loopmaker.song

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.song.SongScreen.idle
import com.alnetec.loopmaker.song.SongScreen.loop
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.style
import com.alnetec.loopmaker.song.SongScreen.tap
import com.alnetec.loopmaker.song.SongScreen.tempo
import com.alnetec.sequencer.chaser.BarChaser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SongLoopEditTest {

    /**
     * Only bars where a loop starts have a loopList entry, and !! fails on any other bar.
     */
    private fun infor(song: PlayerSong, bar: Int) = JSONObject(song.loopList[BarChaser(bar, 1, 0)]!!).getJSONObject("loopInfors")

    /** Runs [edit] in the sequencer that [start] opens (MODI_LOOP) and goes back with its song button. */
    private fun sequencer(song: PlayerSong, start: () -> Unit, edit: (PlayerSequence) -> Unit) {
        song.findViewById<View>(R.id.modiLoopBtn).performClick()
        start()
        val request = shadowOf(song).nextStartedActivityForResult
        // The request code is MODI_LOOP's ordinal and the action is its name.
        assertEquals(listOf(IntentCode.MODI_LOOP.ordinal, IntentCode.MODI_LOOP.name), listOf(request.requestCode, request.intent.action))
        val sequence = AppHost.launch<PlayerSequence>(request.intent)
        // A sequencer started this way must be in modiMode.
        assertTrue(sequence.modiMode)
        edit(sequence)
        sequence.findViewById<ImageButton>(R.id.song).performClick()
        // receiveResult delivers the sequencer's result code and intent to the song, as
        // onActivityResult would.
        shadowOf(song).receiveResult(request.intent, shadowOf(sequence).resultCode, shadowOf(sequence).resultIntent)
        idle()
    }

    private fun song(): PlayerSong {
        val song = SongScreen.open()
        style(song, "Pop", "Ballad", changeLoops = true)
        section(song, 1, "A", changeLoops = true)
        loop(song, 3, "B", "Arpeggio Eighths")
        return song
    }

    @Test
    fun aSongLoopIsEditedInTheSequencerAndComesBack() {
        val song = song()
        // With bar 3 focused, editOneLoopBtn opens the loop that starts at bar 3.
        tap(slot(song, 3))
        sequencer(song, { song.findViewById<View>(R.id.editOneLoopBtn).performClick() }) {
            assertEquals("Arpeggio Eighths", it.loopName)
            tempo(it, 150)
        }
        // Only bar 3's loop takes tempo 150, and bar 1 keeps the style's 80.
        assertEquals(listOf("Arpeggio Eighths", "150"), listOf(infor(song, 3).getString("loopName"), infor(song, 3).getInt("bpm").toString()))
        assertEquals("Arpeggio Eighths", SongScreen.loopMark(song, 3))
        assertEquals(80, infor(song, 1).getInt("bpm"))
    }

    @Test
    fun joinedBarsComeBackToTheirBarsAndNoLoopIsToldSo() {
        val song = song()
        // Focus elsewhere; bars 1-2 are joined into one two-bar loop.
        tap(slot(song, 3))
        // The opened sequencer must hold the joined bar count, for example 2 for bars 1 to 2.
        fun join(from: Int, to: Int) = sequencer(song, {
            song.findViewById<EditText>(R.id.joinStartBarEt).setText(from.toString())
            song.findViewById<EditText>(R.id.joinEndBarEt).setText(to.toString())
            song.findViewById<View>(R.id.joinAndEditBtn).performClick()
        }) { assertEquals(to - from + 1, it.sampleBar) }
        join(1, 2)
        // After joining, bar 1's loop spans 2 bars while bar 3 keeps its one-bar loop and its
        // name.
        assertEquals(listOf(2, 1), listOf(infor(song, 1).getInt("sampleBar"), infor(song, 3).getInt("sampleBar")))
        assertEquals("Arpeggio Eighths", infor(song, 3).getString("loopName"))
        // Bars 4-5 lie inside the loop of bar 3: the edit takes its settings and comes back at bar 4.
        join(4, 5)
        // Bar 3's loop is now one bar, and a new two-bar loop starts at bar 4 with the same loop
        // name.
        assertEquals(listOf(1, 2), listOf(infor(song, 3).getInt("sampleBar"), infor(song, 4).getInt("sampleBar")))
        assertEquals("Arpeggio Eighths", infor(song, 4).getString("loopName"))

        // Fields left empty start nothing.
        song.findViewById<View>(R.id.joinAndEditBtn).performClick()
        // No request was started, so empty join fields stop the button before the sequencer.
        assertNull(shadowOf(song).nextStartedActivityForResult)

        // Before the first loop there is no loop to edit.
        tap(slot(song, 1))
        // These delete steps leave bar 2 outside any loop, because bar 1's two-bar loop was the
        // only one reaching it.
        song.findViewById<View>(R.id.deleteBtn).performClick()
        song.findViewById<RadioButton>(R.id.delLoopRB).isChecked = true
        tap(slot(song, 2))
        song.findViewById<View>(R.id.modiLoopBtn).performClick()
        song.findViewById<View>(R.id.editOneLoopBtn).performClick()
        // The toast, together with the missing request, shows editOneLoopBtn stops when the
        // focused bar has no loop.
        assertEquals("Nothing Selected.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(song).nextStartedActivityForResult)
    }
}
