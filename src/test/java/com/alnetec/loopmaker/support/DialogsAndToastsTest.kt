/*
 * Checks two confirmations on PlayerSequence: the reset dialog and the back-press exit toast.
 */
package com.alnetec.loopmaker.support

import android.view.View
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsAndToastsTest {
    @Test
    fun resetAsksFirst() {
        // Cancle on the Reset All? dialog starts nothing and keeps the screen. Reset finishes it,
        // and a new PlayerSequence follows.
        val seq = AppHost.start()
        seq.findViewById<View>(R.id.refresh).performClick()
        Screens.answer("Reset All?", "Cancle")
        assertNull(shadowOf(seq).nextStartedActivity)
        assertFalse(seq.isFinishing)

        // The loop editor deletes nothing, so it has no Del button.
        assertNull(seq.findViewById<View>(R.id.deleteBtn))

        seq.findViewById<View>(R.id.refresh).performClick()
        Screens.answer("Reset All?", "Reset")
        assertTrue(seq.isFinishing)
        assertTrue(AppHost.follow<PlayerSequence>() is PlayerSequence)
    }

    @Test
    fun backShowsTheExitToastAndASecondBackLeaves() {
        // Only the second back press finishes the screen; the first one just shows the exit toast.
        val seq = AppHost.start()
        seq.onBackPressed()
        assertEquals("Press back button again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(seq.isFinishing)
        seq.onBackPressed()
        assertTrue(seq.isFinishing)
    }
}
