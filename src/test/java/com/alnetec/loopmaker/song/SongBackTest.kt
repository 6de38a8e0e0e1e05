/*
 * Checks the song screen's two-step back handling. With the insert-bar pop open and play pressed,
 * the first back only closes the pop and starts nothing. The second back starts the loop editor
 * with REORDER_TO_FRONT and leaves the song stopped.
 */
package com.alnetec.loopmaker.song

import android.content.Intent
import android.view.View
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SongBackTest {

    @Test
    fun backClosesAnOpenPopThenReturnsToTheLoopEditor() {
        val song = SongScreen.open()
        song.findViewById<View>(R.id.insertBarBtn).performClick()
        song.findViewById<View>(R.id.seq_play).performClick()
        // The open pop takes this press, so no activity is started and nextStartedActivity stays
        // null.
        song.onBackPressed()
        assertEquals(View.GONE, song.findViewById<View>(R.id.insertBarPop).visibility)
        assertNull(shadowOf(song).nextStartedActivity)

        song.onBackPressed()
        val next = shadowOf(song).nextStartedActivity
        // The intent names PlayerSequence and carries REORDER_TO_FRONT, so an existing loop editor
        // is brought forward.
        assertEquals(PlayerSequence::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Leaving for the loop editor must not leave the song playing after play was pressed
        // above.
        assertFalse(song.isRunning)
    }
}
