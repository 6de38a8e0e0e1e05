/*
 * Robolectric tests of the drum palette, which runs in the drum app, so each test switches
 * Config.APP_NAME before opening the drum sequence screen and the palette from it. Pressing a drum
 * button plays a preview note through the synth that AppHost records, and lifting the finger flips
 * that drum's boolean in drumSetting; quick-set slots and Set/Call Default work on the same flags.
 * After Screens.returnTo delivers the result, the drum sequence screen keeps a row only for each
 * drum still switched on.
 */
package com.alnetec.loopmaker.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.support.setting.PaletteDrum
import com.alnetec.sequencer.infor.DrumInfor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaletteDrumTest {
    private val red = Color.parseColor("#ce0606")

    /** The drum screens open the drum palette in the drum app, so the test plays that app. */
    private fun openDrumPalette(): Pair<DrumSequence, PaletteDrum> {
        val first = AppHost.start()
        // The name changes after the first screen has started and before DrumSequence is launched,
        // so the drum screen and its palette run as the drum app.
        Config.APP_NAME = "drumloopmaker"
        val drums = AppHost.launch<DrumSequence>(Intent(first, DrumSequence::class.java))
        return drums to Screens.openForResult(drums, R.id.palette)
    }

    /**
     * Config.APP_NAME is a global that outlives each test, so it is put back to the keyboard app
     * for the next one.
     */
    @After
    fun keyboardAppAgain() {
        Config.APP_NAME = "keyboardloopmaker"
    }

    private fun Activity.drums() = getSharedPreferences("drumSetting", Context.MODE_PRIVATE)

    /**
     * Sends one touch event at (5, 5) with no meta state straight to the view, so the button's
     * touch handling runs rather than a click.
     */
    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5f, 5f, 0))
    }

    /** A finger on the drum's button, then lifted. */
    private fun PaletteDrum.tap(name: String) {
        val button = findViewWithName(name)
        touch(button, MotionEvent.ACTION_DOWN)
        touch(button, MotionEvent.ACTION_UP)
    }

    /**
     * Drum buttons carry resource ids named after their drums, so the name is turned into an id at
     * run time.
     */
    private fun PaletteDrum.findViewWithName(name: String): Button =
        findViewById(resources.getIdentifier(name, "id", packageName))

    @Test
    fun pressPreviewsTheDrumAndReleaseTogglesIt() {
        val (drums, palette) = openDrumPalette()
        assertEquals("Kick1", palette.findViewWithName("Kick1").text.toString())
        assertEquals(red, palette.findViewWithName("Kick1").currentTextColor)

        // Marks the synth's record so that synthSince lists only the messages sent after this
        // point.
        val mark = AppHost.synthMark()
        touch(palette.findViewWithName("Kick1"), MotionEvent.ACTION_DOWN)
        // The press plays the preview at once but leaves the stored flag untouched; only the
        // release below flips it.
        assertEquals(listOf("noteOn 9 36 90"), AppHost.synthSince(mark))
        assertTrue(palette.drums().getBoolean("Kick1", true))
        touch(palette.findViewWithName("Kick1"), MotionEvent.ACTION_UP)
        assertFalse(palette.drums().getBoolean("Kick1", true))
        assertTrue(palette.findViewWithName("Kick1").currentTextColor != red)
        // The preview stops after 40 ticks (50 ms at 100 BPM).
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Idling the main looper for 100 ms lets the delayed note-off run.
        assertEquals(listOf("noteOn 9 36 90", "noteOff 9 36"), AppHost.synthSince(mark))

        // Two taps bring Snare1 back to its starting value, which is on, and one tap switches
        // Cowbell off.
        palette.tap("Snare1")
        palette.tap("Snare1")
        palette.tap("Cowbell")
        assertTrue(palette.drums().getBoolean("Snare1", false))
        assertFalse(palette.drums().getBoolean("Cowbell", true))

        palette.findViewById<View>(R.id.done).performClick()
        Screens.returnTo(drums, palette)
        // A hidden drum gets no row in the table at all, so a lookup by its tag gives null rather
        // than a hidden view.
        val table = drums.findViewById<LinearLayout>(R.id.mainLayout)
        assertNull(table.findViewWithTag("Kick1"))
        assertNull(table.findViewWithTag("Cowbell"))
        assertNotNull(table.findViewWithTag("Snare1"))
    }

    @Test
    fun quickSetSlotsAndDefaults() {
        val (_, palette) = openDrumPalette()
        val slots = palette.findViewById<LinearLayout>(R.id.quickSetLayout)
        fun slot(n: Int) = slots.findViewWithTag<Button>("$n")
        // Reads the shown drums from the stored data through DrumInfor rather than from the button
        // colours.
        fun shown() = DrumInfor(palette).drumKeyList().filter { it.show }.map { it.name }.toSet()

        palette.tap("Kick2")
        palette.tap("Ride2")
        slot(1).performLongClick()
        assertEquals("Quick set 1 is saved", ShadowToast.getTextOfLatestToast())
        // The set loaded from slot 1, with its 21 drums, is also what Set Default saves next.
        slot(1).performClick()
        val firstSet = shown()
        assertEquals(21, firstSet.size)
        palette.findViewById<View>(R.id.setDefault).performClick()
        Screens.answer("Set Default Values?", "Set")

        // Crash1, on in the first set, goes off, and Kick2, switched off before slot 1 was saved,
        // comes back on.
        palette.tap("Crash1")
        palette.tap("Kick2")
        slot(2).performLongClick()
        val secondSet = shown()
        assertTrue("Kick2" in secondSet)
        assertFalse("Crash1" in secondSet)

        slot(1).performClick()
        assertEquals(firstSet, shown())
        assertTrue(palette.findViewWithName("Kick2").currentTextColor != red)
        // An empty slot leaves the drums as they are.
        slot(7).performClick()
        assertEquals(firstSet, shown())
        slot(2).performClick()
        assertEquals(secondSet, shown())
        assertEquals(red, palette.findViewWithName("Kick2").currentTextColor)

        // Call Default brings back the set saved as defaults, the same as slot 1, so Ride2 is off
        // and Crash1 on again.
        palette.findViewById<View>(R.id.callDefault).performClick()
        Screens.answer("Call Default Values?", "Call")
        assertEquals(firstSet, shown())
        assertTrue(palette.findViewWithName("Ride2").currentTextColor != red)
        assertEquals(red, palette.findViewWithName("Crash1").currentTextColor)
    }
}
