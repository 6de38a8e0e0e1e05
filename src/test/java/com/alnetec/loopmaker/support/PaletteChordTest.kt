/*
 * Robolectric tests of the chord palette opened from the song player. Each tap on a quality button
 * flips that quality's boolean in the chordSetting preferences and stores it at once, and a
 * selected button is drawn in the red text colour. After Screens.returnTo hands the palette's
 * result back, the song screen shows only the qualities whose flag is on. Set Default copies the
 * current flags into userChord and Call Default copies them back, each only after its dialog is
 * answered. Every test opens the song screen first and then the palette from it, so the palette
 * has a caller to return to.
 */
package com.alnetec.loopmaker.support

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.setting.PaletteChord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaletteChordTest {
    /**
     * Text colour of a selected button; the tests compare currentTextColor against it to tell a
     * selected button from one that is not.
     */
    private val red = Color.parseColor("#ce0606")

    /**
     * Starts the app, taps the song button on its first screen and takes the screen that opens
     * from it; the !! fails the test at once if AppHost.follow() yields null.
     */
    private fun openSong(): PlayerSong {
        val seq = AppHost.start()
        seq.findViewById<View>(R.id.song).performClick()
        return AppHost.follow()!!
    }

    /**
     * Quality buttons are found by tag, and the same key names that quality's flag in the
     * preferences.
     */
    private fun Activity.quality(key: String) =
        findViewById<LinearLayout>(R.id.qualityLayout).findViewWithTag<Button>(key)

    private fun Activity.chords() = getSharedPreferences("chordSetting", Context.MODE_PRIVATE)

    @Test
    fun tappingQualitiesChangesTheSongScreensButtons() {
        val song = openSong()
        assertEquals(View.VISIBLE, song.quality("ma_7").visibility)
        assertEquals(View.GONE, song.quality("ma_13").visibility)
        val palette = Screens.openForResult<PaletteChord>(song, R.id.palette)
        assertEquals(red, palette.quality("ma_7").currentTextColor)
        assertEquals("M", palette.quality("ma").text.toString())

        // ma_7 starts on and ma_13 off, as checked above, so one tap each turns ma_7 off and ma_13
        // on, while two taps on mi_13 leave it off again.
        palette.quality("ma_7").performClick()
        palette.quality("ma_13").performClick()
        palette.quality("mi_13").performClick()
        palette.quality("mi_13").performClick()
        // Each default given to getBoolean is the opposite of the expected value, so a flag that
        // was never written fails the check.
        assertFalse(palette.chords().getBoolean("ma_7", true))
        assertTrue(palette.chords().getBoolean("ma_13", false))
        assertFalse(palette.chords().getBoolean("mi_13", true))
        assertEquals(red, palette.quality("ma_13").currentTextColor)

        // The song screen only changes once the result is delivered, which is why the visibility
        // checks come after returnTo.
        palette.findViewById<View>(R.id.done).performClick()
        Screens.returnTo(song, palette)
        assertEquals(View.GONE, song.quality("ma_7").visibility)
        assertEquals(View.VISIBLE, song.quality("ma_13").visibility)
        assertEquals(View.GONE, song.quality("mi_13").visibility)
    }

    @Test
    fun setDefaultAndCallDefault() {
        val song = openSong()
        val palette = Screens.openForResult<PaletteChord>(song, R.id.palette)
        palette.quality("dim_7").performClick()
        palette.quality("aug_a9").performClick()
        // The defaults saved here hold dim_7 off and aug_a9 on, as the two checks after the dialog
        // show.
        palette.findViewById<View>(R.id.setDefault).performClick()
        Screens.answer("Set Default Values?", "Set")
        val user = palette.getSharedPreferences("userChord", Context.MODE_PRIVATE)
        assertFalse(user.getBoolean("dim_7", true))
        assertTrue(user.getBoolean("aug_a9", false))

        // Both taps come after the defaults were saved, so Call Default has to undo them: dim_7
        // goes back off and sus4 back on.
        palette.quality("dim_7").performClick()
        palette.quality("sus4").performClick()
        palette.findViewById<View>(R.id.callDefault).performClick()
        Screens.answer("Call Default Values?", "Call")
        assertFalse(palette.chords().getBoolean("dim_7", true))
        assertTrue(palette.chords().getBoolean("sus4", false))
        assertTrue(palette.quality("dim_7").currentTextColor != red)
        assertEquals(red, palette.quality("sus4").currentTextColor)

        // Leaving with the back button also hands a result back, so the song screen picks up the
        // restored flags.
        palette.onBackPressed()
        Screens.returnTo(song, palette)
        assertEquals(View.GONE, song.quality("dim_7").visibility)
        assertEquals(View.VISIBLE, song.quality("aug_a9").visibility)
    }

    @Test
    fun callDefaultClearsAQualitySelectedThatTheDefaultsDidNotHold() {
        val song = openSong()
        // ma_13 has no stored flag yet when the defaults are set.
        song.chords().edit().remove("ma_13").commit()
        val palette = Screens.openForResult<PaletteChord>(song, R.id.palette)
        palette.findViewById<View>(R.id.setDefault).performClick()
        Screens.answer("Set Default Values?", "Set")
        // With no stored flag when the defaults were saved, this first tap turns ma_13 on; Call
        // Default must then clear it rather than leave it selected.
        palette.quality("ma_13").performClick()
        palette.findViewById<View>(R.id.callDefault).performClick()
        Screens.answer("Call Default Values?", "Call")
        assertFalse(palette.chords().getBoolean("ma_13", false))
        assertTrue(palette.quality("ma_13").currentTextColor != red)
        assertEquals(red, palette.quality("ma_7").currentTextColor)
    }
}
