/*
 * Tests how Progression browses the demo database, from categories to groups to progressions to
 * the examples of one progression. The header shows the path taken. Each test opens the screen
 * through ProgressionHost.open, which also resets the mode kept in Progression's companion object.
 * Progression.CURRENT_MODE, read after a tap, tells which level is shown. Started activities are
 * first checked in the shadow's queue with peekNextStartedActivity and then launched with
 * AppHost.follow.
 */
package com.alnetec.loopmaker.progression

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.progression.ProgressionHost.row
import com.alnetec.loopmaker.progression.ProgressionHost.texts
import com.alnetec.loopmaker.support.util.DescActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProgressionTest {

    /**
     * cate_view holds the path header, with levels joined by " > ".
     */
    private fun header(p: Progression) = p.findViewById<TextView>(R.id.cate_view).text.toString()

    @Test
    fun browsesCategoriesDownToTheExamples() {
        val p = ProgressionHost.open()
        // A category the top level leaves out, and a second progression in Minor Key.
        ProgressionHost.demoDb(p).use {
            // The rows go into the copied demo database with seven columns in table order. The
            // last column, 'a', leaves them undimmed.
            it.execSQL("INSERT INTO progression VALUES (901010, '901010', 'Misce', 'Other', 'X - Y', '', 'a')")
            it.execSQL("INSERT INTO progression VALUES (301020, '301020', 'Minor Key', 'i iv v', 'i - v - iv - i', '', 'a')")
        }
        // Home rebuilds the top level after the inserts. Misce still does not appear, and Minor
        // Key shows once despite holding two progressions.
        p.findViewById<android.view.View>(R.id.fab_home).performClick()
        assertEquals(listOf("Major Key I", "Minor Key"), texts(p))

        row(p, "Major Key I").performClick()
        assertEquals(listOf("I IV V", "ii V I"), texts(p))
        assertEquals("Major Key I", header(p))

        row(p, "I IV V").performClick()
        // The level mixes progression rows, a "-----" separator and a description row; the
        // description row opens a PDF.
        assertEquals(listOf("I - IV - V - I", "-----", "I - V - IV - I", "About I IV V"), texts(p))
        assertEquals("Major Key I > I IV V", header(p))
        // The progression rated "e" is dimmed, the others are not.
        val dim = ContextCompat.getColor(p, R.color.colorTextOut)
        // Rows at this level are single TextViews, so the cast holds. Dimmed means the
        // colorTextOut color.
        assertEquals(dim, (row(p, "I - V - IV - I") as TextView).currentTextColor)
        assertNotEquals(dim, (row(p, "I - IV - V - I") as TextView).currentTextColor)
        // The separator row cannot be tapped.
        row(p, "-----").performClick()
        // The mode staying at MODE_CATE_3 is what proves the separator tap went nowhere.
        assertEquals(Progression.MODE_CATE_3, Progression.CURRENT_MODE)

        row(p, "I - V - IV - I").performClick()
        assertEquals(Progression.MODE_CHORD, Progression.CURRENT_MODE)
        // An example row joins its number, key and chords. The header keeps the progression
        // level's path.
        assertEquals(listOf("1. Key of C C - G - F - C", "2. Key of G G - D - C - G"), texts(p))
        assertEquals("Major Key I > I IV V", header(p))
    }

    @Test
    fun aScrolledListDimsOnlyTheRowsRatedE() {
        val p = ProgressionHost.open()
        // Twenty extra progressions, with ids 201101 to 201120 and names Turn 1 to Turn 20, all
        // carry 'a'. The list therefore outgrows its viewport, and scrolling reuses row views.
        ProgressionHost.demoDb(p).use { db ->
            for (i in 1..20) db.execSQL("INSERT INTO progression VALUES (?, ?, 'Major Key I', 'I IV V', ?, '', 'a')", arrayOf<Any>(201100 + i, "${201100 + i}", "Turn $i"))
        }
        row(p, "Major Key I").performClick()
        row(p, "I IV V").performClick()
        // Scrolled in a short list, rows take the views of rows gone by; only the rated row is dimmed.
        val list = p.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured and laid out by hand at 800 by 200, since only rows inside that
        // area get views. Ten scrolls of 100 then move it 1000 in all.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 200)
        val dimmed = mutableSetOf<String>()
        repeat(10) {
            list.scrollBy(0, 100)
            (0 until list.childCount).map { list.getChildAt(it) as TextView }
                .filter { it.currentTextColor == ContextCompat.getColor(p, R.color.colorTextOut) }.forEach { dimmed.add(it.text.toString()) }
        }
        // If a reused view kept the dim color, its new row's text would join the set. One text in
        // the set shows the color is set again for every bound row.
        assertEquals(setOf("I - V - IV - I"), dimmed)
    }

    @Test
    fun descriptionPdfOpensInDescActivity() {
        val p = ProgressionHost.open()
        row(p, "Major Key I").performClick()
        row(p, "I IV V").performClick()

        row(p, "About I IV V").performClick()
        // Peeking leaves the intent queued, so AppHost.follow can still launch it below.
        val started = shadowOf(p).peekNextStartedActivity()
        assertEquals(DescActivity::class.java.name, started.component!!.className)
        // The file extra names the PDF that belongs to this group.
        assertEquals("about_i_iv_v.pdf", started.getStringExtra("file"))
        val desc = AppHost.follow<DescActivity>()!!
        assertFalse(desc.isFinishing)
        // The list stays on the progressions.
        assertEquals(Progression.MODE_CATE_3, Progression.CURRENT_MODE)
    }

    @Test
    fun homeFavouritesAndPlayerButtons() {
        val p = ProgressionHost.open()
        row(p, "Minor Key").performClick()
        row(p, "i iv v").performClick()
        row(p, "i - iv - v - i").performClick()
        assertEquals(listOf("1. Key of A Am - Dm - Em - Am"), texts(p))

        p.findViewById<android.view.View>(R.id.fab_favor).performClick()
        assertEquals(Progression.MODE_FAVOR, Progression.CURRENT_MODE)
        // The header turns into a hint when the favourites are shown. It is checked by its start
        // only.
        assertTrue(header(p).startsWith("Add: Long click the title in examples."))
        // No rows were put in favorite.db, so the favourites list is empty.
        assertEquals(emptyList<String>(), texts(p))
        // Back from the favourites returns to the examples it came from.
        p.onBackPressed()
        assertEquals(listOf("1. Key of A Am - Dm - Em - Am"), texts(p))

        p.findViewById<android.view.View>(R.id.fab_home).performClick()
        assertEquals(listOf("Major Key I", "Minor Key"), texts(p))

        p.findViewById<android.view.View>(R.id.fab_seq).performClick()
        val started = shadowOf(p).peekNextStartedActivity()
        assertEquals(PlayerSong::class.java.name, started.component!!.className)
        // REORDER_TO_FRONT brings a running PlayerSong forward instead of stacking a new one.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(AppHost.follow<PlayerSong>() is PlayerSong)
    }

    @Test
    fun backGoesUpOneLevelAndTwiceAtTheTopLeaves() {
        val p = ProgressionHost.open()
        row(p, "Major Key I").performClick()
        row(p, "I IV V").performClick()
        row(p, "I - IV - V - I").performClick()
        assertEquals(listOf("1. Key of C C - F - G - C"), texts(p))

        p.onBackPressed()
        // One Back from the examples returns to the four rows of the I IV V level.
        assertEquals(4, texts(p).size)
        p.onBackPressed()
        assertEquals(listOf("I IV V", "ii V I"), texts(p))
        p.onBackPressed()
        assertEquals(listOf("Major Key I", "Minor Key"), texts(p))

        p.onBackPressed()
        // At the top level the first Back only shows a toast. The activity finishes only on the
        // second.
        assertEquals("Press back button again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(p.isFinishing)
        p.onBackPressed()
        assertTrue(p.isFinishing)
    }
}
