package com.alnetec.loopmaker.progression

import android.database.sqlite.SQLiteDatabase
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.progression.ProgressionHost.row
import com.alnetec.sequencer.Sequencer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExamplesTest {

    /** The synth calls since [mark], once [count] note-ons have arrived (bounded wait). */
    private fun noteOns(mark: Long, count: Int): List<String> {
        var ons = emptyList<String>()
        for (i in 0 until 100) {
            ons = AppHost.synthSince(mark).filter { it.startsWith("noteOn ") }
            if (ons.size >= count) break
            Thread.sleep(30)
        }
        return ons
    }

    private fun openExamples(): Progression {
        val p = ProgressionHost.open()
        row(p, "Major Key I").performClick()
        row(p, "I IV V").performClick()
        row(p, "I - V - IV - I").performClick()
        return p
    }

    @Test
    fun examplesPlayThroughTheSynthAndStopTableSilences() {
        val p = openExamples()

        var mark = AppHost.synthMark()
        row(p, "1. Key of C").performClick()
        // The first chord at once: the bass on channel 0 and five voices on channel 1; the other
        // three chords wait on the engine's executor.
        val first = noteOns(mark, 6)
        assertEquals(1, first.count { it.startsWith("noteOn 0 ") })
        assertEquals(5, first.count { it.startsWith("noteOn 1 ") })
        assertTrue(Sequencer.EVENT.eventExecutor.queue.isNotEmpty())

        // Another example stops the first and plays its own chord (G, not C, in the bass).
        mark = AppHost.synthMark()
        row(p, "2. Key of G").performClick()
        val second = noteOns(mark, 6)
        assertTrue(AppHost.synthSince(mark).containsAll((0..15).map { "allSoundOff $it" }))
        assertTrue(second.first { it.startsWith("noteOn 0 ") }.split(" ")[2].toInt() % 12 == 7)

        // Back stops it: nothing left to play, every channel silenced.
        mark = AppHost.synthMark()
        p.onBackPressed()
        assertTrue(Sequencer.EVENT.eventExecutor.queue.isEmpty())
        assertTrue(AppHost.synthSince(mark).containsAll((0..15).map { "allSoundOff $it" }))
        assertEquals(Progression.MODE_CATE_3, Progression.CURRENT_MODE)
    }

    @Test
    fun longPressAddsTheProgressionToTheFavouritesOnce() {
        val p = openExamples()

        assertTrue(row(p, "1. Key of C").performLongClick())
        assertEquals("Added", ShadowToast.getTextOfLatestToast())
        // The second example is the same progression: it is already there.
        assertTrue(row(p, "2. Key of G").performLongClick())
        assertEquals("Aleady exist", ShadowToast.getTextOfLatestToast())

        SQLiteDatabase.openDatabase(p.getDatabasePath("favorite.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT _id, num, name FROM favorite", null).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(listOf("201030", "0", "I - V - IV - I"), (0..2).map { c -> it.getString(c) })
            }
        }
    }
}
