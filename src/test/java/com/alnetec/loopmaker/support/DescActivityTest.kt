/*
 * Checks that DescActivity opens PDF guides from the sequencer's howto button and from Progression
 * rows. Failed loads are counted by log entries under the PDFView tag. One test adds a progression
 * row whose PDF is not among the assets, to show that such a row is only logged.
 */
package com.alnetec.loopmaker.support

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.support.util.DescActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DescActivityTest {
    /**
     * A load error shows up as a log entry under PDFView, so this count stays 0 while every PDF
     * opens.
     */
    private fun pdfErrors() = ShadowLog.getLogsForTag("PDFView").size

    @Test
    fun howtoOpensTheGuideNamedByConfig() {
        // howto passes howto_keyloop.pdf as the file extra, turns the screen to landscape and
        // shows the pdf view without any error.
        val seq = AppHost.start()
        seq.findViewById<View>(R.id.howto).performClick()
        val desc = AppHost.follow<DescActivity>()!!
        assertEquals("howto_keyloop.pdf", desc.intent.getStringExtra("file"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, desc.requestedOrientation)
        assertTrue(desc.findViewById<View>(R.id.pdfView).isShown)
        assertEquals(0, pdfErrors())
    }

    /** Taps the progression list row that reads [text]. */
    private fun Progression.tapRow(text: String) {
        // Matches each row's cate_name exactly and clicks the first match; with no match, first
        // throws NoSuchElementException.
        AppHost.rows(this, R.id.recyclerView).map { it.findViewById<TextView>(R.id.cate_name) }
            .first { it.text.toString() == text }.performClick()
    }

    @Test
    fun aProgressionRowOpensItsDescPdfAndAMissingPdfIsOnlyLogged() {
        val seq = AppHost.start()
        // A row whose PDF is not among the assets.
        SQLiteDatabase.openDatabase("data/data/${seq.packageName}/databases/demos_keyloop.db", null, 0).use {
            it.insert("progression", null, ContentValues().apply {
                put("_id", 201050); put("prog_id", "201050"); put("cate1", "Major Key I")
                put("cate2", "I IV V"); put("name", "About Cadences"); put("file", "about_cadences.pdf"); put("rate", "")
            })
        }
        val progression = AppHost.launch<Progression>(Intent(seq, Progression::class.java))
        // fab_home comes first; the rows are then tapped from category down to the guide.
        progression.findViewById<View>(R.id.fab_home).performClick()
        progression.tapRow("Major Key I")
        progression.tapRow("I IV V")
        progression.tapRow("About I IV V")
        val desc = AppHost.follow<DescActivity>()!!
        // A guide that is among the assets opens with its file extra and no PDFView entry.
        assertEquals("about_i_iv_v.pdf", desc.intent.getStringExtra("file"))
        assertEquals(0, pdfErrors())

        progression.tapRow("About Cadences")
        val missing = AppHost.follow<DescActivity>()!!
        // The missing file gives exactly one entry, whose exception names the desc/ asset path,
        // while the screen stays open and starts nothing else.
        assertEquals(1, pdfErrors())
        assertTrue(ShadowLog.getLogsForTag("PDFView")[0].throwable.message!!.contains("desc/about_cadences.pdf"))
        assertFalse(missing.isFinishing)
        assertEquals(null, shadowOf(missing).nextStartedActivity)
    }
}
