/*
 * Robolectric tests of the degree palette opened from the sequence player. A tap on a degree
 * button flips and stores its boolean in degreeSetting, the two mode buttons replace the whole
 * selection with a fixed set, and quick-set slots save the selection on a long press and load it
 * on a tap. After Screens.returnTo delivers the palette's result, the sequence screen lists one
 * row per degree whose flag is on, and rows() reads those names back through each row's Degree
 * tag.
 */
package com.alnetec.loopmaker.support

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.support.setting.PaletteDegree
import com.alnetec.sequencer.infor.Degree
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaletteDegreeTest {
    private val red = Color.parseColor("#ce0606")
    /**
     * The rows the sequence screen starts with, in the order it shows them.
     */
    private val kcRows = listOf("kc_voice_1", "kc_voice_2", "kc_voice_3", "kc_voice_4", "kc_voice_5", "kc_chord")

    /** The degree rows the sequence screen shows, top to bottom. */
    private fun PlayerSequence.rows() =
        (0 until noteLayout.childCount).mapNotNull { (noteLayout.getChildAt(it).tag as? Degree)?.name }

    private fun Activity.degrees() = getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)

    private fun PaletteDegree.button(name: String) =
        findViewById<LinearLayout>(R.id.degreeLayout).findViewWithTag<Button>(name)

    /**
     * Names of the selected degrees: entries whose key starts with k and whose stored value is
     * true, so flags stored as false drop out.
     */
    private fun PaletteDegree.shown() =
        degrees().all.filter { it.key.startsWith("k") && it.value == true }.keys

    @Test
    fun tappingDegreeButtonsShowsAndHidesRowsOnTheSequenceScreen() {
        // The cast fails the test unless the app's first screen is the sequence player.
        val seq = AppHost.start() as PlayerSequence
        assertEquals(kcRows, seq.rows())
        val palette = Screens.openForResult<PaletteDegree>(seq, R.id.palette)
        assertEquals(red, palette.button("kc_chord").currentTextColor)
        assertTrue(palette.button("k4_3rd").currentTextColor != red)

        // k4_3rd starts off and kc_voice_5 on, so these taps select k4_3rd and drop kc_voice_5;
        // the second tap on k2_root below takes it off again.
        palette.button("k4_3rd").performClick()
        palette.button("k2_root").performClick()
        palette.button("kc_voice_5").performClick()
        assertEquals(red, palette.button("k4_3rd").currentTextColor)
        assertTrue(palette.degrees().getBoolean("k2_root", false))
        assertFalse(palette.degrees().getBoolean("kc_voice_5", true))
        palette.button("k2_root").performClick()
        assertFalse(palette.degrees().getBoolean("k2_root", true))

        palette.findViewById<Button>(R.id.close).performClick()
        // Close finishes with RESULT_OK, and returnTo passes that code on to the sequence screen.
        assertEquals(Activity.RESULT_OK, shadowOf(palette).resultCode)
        Screens.returnTo(seq, palette)
        // Rows already shown keep their order without kc_voice_5, and the newly selected k4_3rd
        // comes last.
        assertEquals(listOf("kc_voice_1", "kc_voice_2", "kc_voice_3", "kc_voice_4", "kc_chord", "k4_3rd"), seq.rows())
    }

    @Test
    fun aDegreeWithNoStoredFlagShowsAsTheSequenceScreenDoesAndTheFirstTapTurnsItOff() {
        val seq = AppHost.start() as PlayerSequence
        // Without a stored flag the palette shows k4_3rd selected, matching the sequence screen,
        // and the first tap stores false.
        seq.degrees().edit().remove("k4_3rd").commit()
        val palette = Screens.openForResult<PaletteDegree>(seq, R.id.palette)
        assertEquals(red, palette.button("k4_3rd").currentTextColor)
        palette.button("k4_3rd").performClick()
        assertTrue(palette.button("k4_3rd").currentTextColor != red)
        assertFalse(palette.degrees().getBoolean("k4_3rd", true))
    }

    @Test
    fun chordModeAndNoteModeReplaceTheSelection() {
        val seq = AppHost.start() as PlayerSequence
        val palette = Screens.openForResult<PaletteDegree>(seq, R.id.palette)
        // The nine k2 to k4 degrees that Note Mode selects, and nothing else.
        val noteMode = setOf("k4_7th", "k4_5th", "k4_3rd", "k4_root", "k3_5th", "k3_3rd", "k3_root", "k2_5th", "k2_root")

        palette.findViewById<Button>(R.id.noteMode).performClick()
        assertEquals(noteMode, palette.shown())
        assertEquals(red, palette.button("k3_root").currentTextColor)
        assertTrue(palette.button("kc_chord").currentTextColor != red)

        palette.findViewById<Button>(R.id.chordMode).performClick()
        // Chord Mode selects the six kc rows and keeps k2_5th and k2_root, leaving every k3 and k4
        // degree off.
        assertEquals(kcRows.toSet() + "k2_5th" + "k2_root", palette.shown())

        palette.onBackPressed()
        Screens.returnTo(seq, palette)
        // On the sequence screen the kc rows come first in their usual order, followed by k2_5th
        // and k2_root.
        assertEquals(kcRows + "k2_5th" + "k2_root", seq.rows())
    }

    @Test
    fun quickSetSlotsSaveOnLongPressAndLoadOnTap() {
        val seq = AppHost.start() as PlayerSequence
        val palette = Screens.openForResult<PaletteDegree>(seq, R.id.palette)
        val slots = palette.findViewById<LinearLayout>(R.id.quickSetLayout)
        fun slot(n: Int) = slots.findViewWithTag<Button>("$n")
        // Switches to Note Mode and keeps its selection, to compare against once slot 3 is loaded
        // again.
        val noteMode = palette.let { it.findViewById<Button>(R.id.noteMode).performClick(); it.shown() }

        slot(3).performLongClick()
        assertEquals("Quick set 3 is saved", ShadowToast.getTextOfLatestToast())
        palette.findViewById<Button>(R.id.chordMode).performClick()
        palette.button("k1_5th").performClick()
        val chordMode = palette.shown()
        slot(10).performLongClick()
        assertEquals("Quick set 10 is saved", ShadowToast.getTextOfLatestToast())

        // Each slot is a row of the keyboardloopmaker table in degreeset.db whose _id is the slot
        // number, with the selection as a JSON object of degree name to boolean in the set column.
        val db = palette.openOrCreateDatabase("degreeset.db", Context.MODE_PRIVATE, null)
        val saved = db.rawQuery("SELECT `set` FROM keyboardloopmaker WHERE _id = ?", arrayOf("10"))
            .use { it.moveToFirst(); JSONObject(it.getString(0)) }
        assertTrue(saved.getBoolean("k1_5th"))
        // k4_7th is false in slot 10 because Chord Mode cleared it before that slot was saved.
        assertFalse(saved.getBoolean("k4_7th"))

        // A tap copies the slot's selection back into the stored flags and the button colours.
        slot(3).performClick()
        assertEquals(noteMode, palette.shown())
        assertEquals(red, palette.button("k4_7th").currentTextColor)
        // An empty slot leaves the selection as it is.
        slot(5).performClick()
        assertEquals(noteMode, palette.shown())
        slot(10).performClick()
        assertEquals(chordMode, palette.shown())

        palette.findViewById<Button>(R.id.close).performClick()
        Screens.returnTo(seq, palette)
        // k1_5th, added to Chord Mode's selection before slot 10 was saved, comes after the rows
        // that Chord Mode gives.
        assertEquals(kcRows + "k2_5th" + "k2_root" + "k1_5th", seq.rows())
    }
}
