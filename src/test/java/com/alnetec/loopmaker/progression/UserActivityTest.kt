/*
 * Tests UserActivity, which lists the progressions saved in chordplayer.db. A tap hands the chosen
 * progression's JSON back to the caller, and a long press deletes one. open starts the app, writes
 * three song JSON strings through DBPlayerHelper and only then launches the screen, so the list is
 * built from them. Each row shows the title, the values 4 and 3 taken from the bar and beat
 * fields, the bpm, and the chords, with "none" when chordList is empty.
 */
package com.alnetec.loopmaker.progression

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.progression.UserActivity
import com.alnetec.loopmaker.progression.ProgressionHost.texts
import com.alnetec.loopmaker.support.database.DBPlayerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    /**
     * Only the title, bpm and chordList entries vary, so each expected row text follows from these
     * three arguments.
     */
    private fun progression(title: String, bpm: Int, chords: String) =
        """{"songInfors":{"protocol":2,"type":"song","instrument":"keyboard","title":"$title","category":"","style":"",""" +
            """"soundFont":"Grand Piano","masterView":"v_1","startBar":1,"repeatBar":4,"tableBar":4,"beatNum":3,"beatVal":4,""" +
            """"bpm":$bpm,"swing":0,"human":0},"chordList":{$chords}}"""

    /**
     * C:dom_7 and F:dom_7 show as C7 - F7. In waltz, G:ma with B as its third part shows as G/B.
     */
    private val blues = progression("Blues", 90, """"1:1:0":"C:dom_7:C::","2:1:0":"F:dom_7:F::"""")
    private val waltz = progression("Waltz", 120, """"1:1:0":"D:mi:D::","2:1:0":"G:ma:B::"""")
    // A saved progression without chords: the list shows "none".
    private val empty = progression("Empty", 100, "")

    private fun open(): UserActivity {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start()
        // The JSON strings go into the progression column in insertion order, and the list keeps
        // that order.
        DBPlayerHelper(app, "chordplayer.db", null, 2).writableDatabase.use { db ->
            listOf(blues, waltz, empty).forEach { db.execSQL("INSERT INTO progression (progression) VALUES (?)", arrayOf(it)) }
        }
        return AppHost.launch(Intent(app, UserActivity::class.java))
    }

    @Test
    fun listsTheSavedProgressionsAndATapReturnsOne() {
        val user = open()
        // trimEnd drops whitespace left at the end of each joined row text.
        assertEquals(listOf("Blues 4 3 90 C7 - F7", "Waltz 4 3 120 Dm - G/B", "Empty 4 3 100 none"),
            texts(user, R.id.user_data_list).map { it.trimEnd() })

        ProgressionHost.row(user, "Waltz", R.id.user_data_list).performClick()
        assertTrue(user.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(user).resultCode)
        // The result carries the very string that was stored, unchanged.
        assertEquals(waltz, shadowOf(user).resultIntent.getStringExtra("progression"))
    }

    @Test
    fun aLongPressDeletesOne() {
        val user = open()
        // A finger held on the row, then lifted: the lift is no tap, so no deleted row comes back.
        val row = ProgressionHost.row(user, "Blues", R.id.user_data_list)
        val t = SystemClock.uptimeMillis()
        // Down and up share a down time and are one second apart, with the looper run for that
        // second in between. That is long enough for the long press to fire before the lift.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(user).resultCode)
        // The screen restarts itself with the rows left.
        assertTrue(user.isFinishing)
        val again = AppHost.follow<UserActivity>()!!
        // Only the first word of each row is compared: the titles left after Blues is gone.
        assertEquals(listOf("Waltz", "Empty"), texts(again, R.id.user_data_list).map { it.split(" ")[0] })
        // The new screen takes over the first one's caller, so a progression picked there reaches it.
        assertTrue(again.intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
    }
}
