/*
 * Checks the screens around the sequencer under Robolectric: the palette and the rows the grid
 * shows, the buttons that open the options, the how-to document and the song player, the reset
 * that restarts the screen, and the back button that closes open layers before leaving. Started
 * activities are checked through AppHost.follow and the shadow application, dialogs through
 * ShadowDialog, and work posted to the main thread is run with ShadowLooper.
 */
package com.alnetec.loopmaker.sequence

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.sequence.Seq.click
import com.alnetec.loopmaker.AppHost.drag
import com.alnetec.loopmaker.sequence.Seq.drag
import com.alnetec.loopmaker.sequence.Seq.note
import com.alnetec.loopmaker.sequence.Seq.notes
import com.alnetec.loopmaker.sequence.Seq.palette
import com.alnetec.loopmaker.sequence.Seq.row
import com.alnetec.loopmaker.sequence.Seq.shown
import com.alnetec.loopmaker.sequence.Seq.tap
import com.alnetec.loopmaker.support.setting.OptionActivity
import com.alnetec.loopmaker.support.util.DescActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    @Test
    fun thePaletteChoosesTheDegreeRowsTheGridShows() {
        val s = Seq.start()
        s.note(s.row("kc_voice_4"), 0, 0)
        s.palette("kc_voice_4", "kc_voice_5", "k4_root", "k3_5th")   // two rows off, two on
        // Vo.4 stays: the loop has a note on it
        assertEquals(listOf("Vo.1", "Vo.2", "Vo.3", "Vo.4", "Chord", "4-R", "3-5", "On"),
            (0 until s.noteLayout.childCount).map { (s.noteLayout.getChildAt(it) as TextView).text.toString() })
        // Vo.4 keeps its place as the fourth row, index 3.
        assertEquals(3, s.row("kc_voice_4"))
        // Eight rows of 45 px; measuring with zero specs, which are unspecified, gives the grid's
        // full height.
        assertEquals(8 * 45, s.noteInput.let { it.measure(0, 0); it.measuredHeight })
    }

    @Test
    fun optionsHowToResetAndSongOpenTheirScreens() {
        val s = Seq.start()
        s.click(R.id.optionBtn)
        // The options button leads to OptionActivity.
        assertTrue(AppHost.follow<Activity>() is OptionActivity)
        s.click(R.id.howto)
        val howto = shadowOf(s.application).peekNextStartedActivity()
        // The how-to screen is DescActivity, given the PDF name in the file extra.
        assertEquals("howto_keyloop.pdf", howto.getStringExtra("file"))
        assertTrue(AppHost.follow<Activity>() is DescActivity)

        s.note(s.row("kc_chord"), 0, 1)
        s.click(R.id.bpmView)
        s.drag(R.id.bpmSeekBar, 80)
        s.click(R.id.refresh)
        // Reset asks first; only the positive button goes on.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Reset All?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming finishes this screen and brings up a new PlayerSequence.
        assertTrue(s.isFinishing)
        val fresh = AppHost.follow<PlayerSequence>()!!
        assertEquals(emptyList<String>(), fresh.notes())               // a new loop, the settings kept
        // The new screen has no notes and a bpm of 120, although the seek bar was moved before the
        // reset.
        assertEquals(120, fresh.bpm)

        fresh.click(R.id.song)
        val song = shadowOf(fresh.application).peekNextStartedActivity()
        // The song screen is started with REORDER_TO_FRONT, so an existing instance is brought
        // forward instead of stacked again.
        assertTrue(song.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(AppHost.follow<Activity>() is PlayerSong)
    }

    @Test
    fun backClosesOneLayerAtATimeThenTwoQuickPressesLeave() {
        val s = Seq.start()
        s.note(s.row("kc_chord"), 0, 1)
        s.tap(s.row("kc_chord"), 0)                                    // the note editor
        s.click(R.id.moreImgBtn)                                       // the second control row
        s.click(R.id.bpmView)                                          // a pop panel
        // Open layers, newest first; each back press must close only the first one still shown.
        val layers = listOf(R.id.bpmPop, R.id.editorLayout, R.id.moreCtr)
        for (n in layers.indices) {
            assertTrue(layers.drop(n).all { s.shown(it) })
            s.onBackPressed()
            ShadowLooper.idleMainLooper()
            assertFalse(s.shown(layers[n]))
        }
        // With nothing left open, the first press only warns.
        s.onBackPressed()
        assertEquals("Press back button again to exit", Seq.lastToast())
        Thread.sleep(2100)                                             // too late: asks again
        s.onBackPressed()
        assertFalse(s.isFinishing)
        // A second press right away leaves the screen.
        s.onBackPressed()
        assertTrue(s.isFinishing)
    }
}
