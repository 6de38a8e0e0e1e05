/*
 * Tests the favourites view of Progression by writing rows straight into favorite.db and then
 * opening the view with its button. A long press on a favourite starts FavorPopup for a result,
 * and the popup edits or deletes that favourite. close delivers the popup's result back to
 * Progression by hand, so the list read next shows the change. Each row reads as num and name, and
 * the rows are sorted by num.
 */
package com.alnetec.loopmaker.progression

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.progression.FavorPopup
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.progression.ProgressionHost.row
import com.alnetec.loopmaker.progression.ProgressionHost.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {

    /** Progression showing the favourites, with rows put in favorite.db. */
    private fun openFavourites(vararg rows: Array<Any>): Progression {
        val p = ProgressionHost.open()
        // The rows are inserted after ProgressionHost.open has started the app, so favorite.db
        // exists by then. Each array fills the three columns in table order: _id, num and name, as
        // the popup's extras read them back.
        SQLiteDatabase.openDatabase(p.getDatabasePath("favorite.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            rows.forEach { db.execSQL("INSERT INTO favorite VALUES (?, ?, ?)", it) }
        }
        // The list is read only after this tap, so it is built from the rows just inserted.
        p.findViewById<View>(R.id.fab_favor).performClick()
        return p
    }

    /** Long-presses a favourite and opens the FavorPopup it starts. */
    private fun popup(p: Progression, start: String): Pair<Intent, FavorPopup> {
        row(p, start).performLongClick()
        // The long press must start FavorPopup for a result under IntentCode.FAVOR. The popup is
        // launched from that same intent, so its extras describe the pressed row.
        val started = shadowOf(p).nextStartedActivityForResult
        assertEquals(IntentCode.FAVOR.ordinal, started.requestCode)
        return started.intent to AppHost.launch(started.intent)
    }

    /** Hands the popup's result back to Progression, as the system does when it finishes. */
    private fun close(p: Progression, request: Intent, popup: FavorPopup) {
        // Every popup button is expected to finish the popup with RESULT_OK, Cancel included. Only
        // then is the result handed to Progression.
        assertEquals(true, popup.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)
        shadowOf(p).receiveResult(request, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
    }

    @Test
    fun favouritesAreOrderedByNumAndATapOpensTheirExamples() {
        // The nums are given out of order (2, 1, 3, 4), so the expected list proves the sort: Pop
        // turn, with num 1, comes first.
        val p = openFavourites(arrayOf(201010, 2, "Three chords"), arrayOf(201030, 1, "Pop turn"), arrayOf(301010, 3, "Minor"),
            arrayOf(999999, 4, "Gone"))
        assertEquals(listOf("1 Pop turn", "2 Three chords", "3 Minor", "4 Gone"), texts(p))
        // A favourite whose progression is no longer in the demo database opens nothing.
        row(p, "4 Gone").performClick()
        // The mode staying at MODE_FAVOR is what shows the tap opened nothing.
        assertEquals(Progression.MODE_FAVOR, Progression.CURRENT_MODE)

        row(p, "1 Pop turn").performClick()
        assertEquals(Progression.MODE_CHORD, Progression.CURRENT_MODE)
        assertEquals(listOf("1. Key of C C - G - F - C", "2. Key of G G - D - C - G"), texts(p))
        // Back from examples opened here returns to the favourites.
        p.onBackPressed()
        assertEquals(listOf("1 Pop turn", "2 Three chords", "3 Minor", "4 Gone"), texts(p))

        // Opened here again, then Home: examples reached by browsing go back to their progressions.
        row(p, "1 Pop turn").performClick()
        // Home drops the way the examples were reached. After browsing down to the same
        // progression, Back lists its category's progressions rather than the favourites.
        p.findViewById<View>(R.id.fab_home).performClick()
        listOf("Major Key I", "I IV V", "I - V - IV - I").forEach { row(p, it).performClick() }
        p.onBackPressed()
        assertEquals(listOf("I - IV - V - I", "-----", "I - V - IV - I", "About I IV V"), texts(p))
    }

    @Test
    fun favorPopupChangesNumAndNameOrDeletes() {
        val p = openFavourites(arrayOf(201010, 1, "Three chords"), arrayOf(201030, 2, "Pop turn"))

        var (request, popup) = popup(p, "2 Pop turn")
        // All three values reach the popup as string extras, the numeric _id and num included.
        assertEquals(listOf("201030", "2", "Pop turn"), listOf("_id", "num", "name").map { request.getStringExtra(it) })
        // Num 0 sorts before Three chords' num 1, so the edited favourite moves to the top.
        popup.findViewById<EditText>(R.id.newNumEdit).setText("0")
        popup.findViewById<EditText>(R.id.newNameEdit).setText("Pop first")
        popup.findViewById<View>(R.id.modiBtn).performClick()
        close(p, request, popup)
        assertEquals(listOf("0 Pop first", "1 Three chords"), texts(p))

        // The Done key on the name field saves as well.
        popup(p, "1 Three chords").let { (r, pop) ->
            pop.findViewById<EditText>(R.id.newNameEdit).setText("I IV V")
            // Pressing Done saves without modiBtn, and the popup still finishes with RESULT_OK.
            pop.findViewById<EditText>(R.id.newNameEdit).onEditorAction(EditorInfo.IME_ACTION_DONE)
            close(p, r, pop)
        }
        assertEquals(listOf("0 Pop first", "1 I IV V"), texts(p))

        popup(p, "0 Pop first").let { (r, pop) ->
            pop.findViewById<View>(R.id.delBtn).performClick()
            // The deletion is announced by a toast before the result goes back.
            assertEquals("removed", ShadowToast.getTextOfLatestToast())
            close(p, r, pop)
        }
        assertEquals(listOf("1 I IV V"), texts(p))

        // Cancel changes nothing.
        popup(p, "1 I IV V").let { (r, pop) ->
            pop.findViewById<EditText>(R.id.newNumEdit).setText("9")
            // The typed 9 never reaches the list, even though close still finds RESULT_OK.
            pop.findViewById<View>(R.id.cancelBtn).performClick()
            close(p, r, pop)
        }
        assertEquals(listOf("1 I IV V"), texts(p))
    }
}
