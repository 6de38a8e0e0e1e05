/*
 * Tests OptionActivity, opened from the sequencer's option button: its volume bars, switches,
 * buffer popup, saved defaults and result. Settings are read back from the optionSetting
 * preferences file. Calls to the synth are read with AppHost.synthSince between a synthMark taken
 * just before the action and now. So each mark must come before the step it measures, or earlier
 * calls would be counted as well.
 */
package com.alnetec.loopmaker.support

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.setting.OptionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OptionActivityTest {
    private fun openOptions(): OptionActivity {
        val screen = AppHost.start()
        screen.findViewById<View>(R.id.optionBtn).performClick()
        return AppHost.follow()!!
    }

    /**
     * The same private optionSetting file the screen writes, read from any activity of the app.
     */
    private fun Activity.options() = getSharedPreferences("optionSetting", Context.MODE_PRIVATE)

    @Test
    fun theFiveVolumeBarsReachTheSynthAndAreSaved() {
        val mark = AppHost.synthMark()
        val option = openOptions()
        // Opening the screen alone already sends the master volume, 100 on the first run.
        assertTrue(AppHost.synthSince(mark).contains("changeMasterVol 100"))

        // Each entry pairs a seek bar, its value label and its preference key with the single
        // synth call a drag must cause. The target value is the call's last word, e.g.
        // "volumeChange 2 64" gives 64, so the ends 0 and 127 are covered too.
        val bars = listOf(
            Triple(R.id.masterVolSeek, R.id.masterVolView, "masterVolInt") to "changeMasterVol 90",
            Triple(R.id.drumVolSeek, R.id.drumVolView, "drumVol") to "volumeChange 9 50",
            Triple(R.id.bassVolSeek, R.id.bassVolView, "bassVol") to "volumeChange 0 127",
            Triple(R.id.keyVolSeek, R.id.keyVolView, "keyVol") to "volumeChange 1 0",
            Triple(R.id.guitarVolSeek, R.id.guitarVolView, "guitarVol") to "volumeChange 2 64")
        for ((ids, call) in bars) {
            val value = call.substringAfterLast(' ').toInt()
            val since = AppHost.synthMark()
            AppHost.drag(option.findViewById(ids.first), value)
            // Exactly one call per drag, and the label and stored value both match it.
            assertEquals(listOf(call), AppHost.synthSince(since))
            assertEquals("$value", option.findViewById<TextView>(ids.second).text.toString())
            assertEquals(value, option.options().getInt(ids.third, -1))
        }
        // The stored master volume is sent again when the screen opens the next time.
        val since = AppHost.synthMark()
        // A second launch with the same intent sends the stored 90 rather than 100.
        AppHost.launch<OptionActivity>(option.intent)
        assertTrue(AppHost.synthSince(since).contains("changeMasterVol 90"))
    }

    @Test
    fun theThreeSwitchesAreSaved() {
        val option = openOptions()
        // Before any click the stored values are fromTop off and repeatAtEnd on. Each getBoolean
        // default is the opposite value, so the check fails if nothing is stored.
        assertFalse(option.options().getBoolean("fromTop", true))
        assertTrue(option.options().getBoolean("repeatAtEnd", false))

        // One click flips each switch. standbySw is clicked twice, so it ends off.
        option.findViewById<Switch>(R.id.fromTopSw).performClick()
        option.findViewById<Switch>(R.id.standbySw).performClick()
        option.findViewById<Switch>(R.id.repeatAtEndSw).performClick()
        assertTrue(option.options().getBoolean("fromTop", false))
        assertTrue(option.options().getBoolean("standbyPlay", false))
        assertFalse(option.options().getBoolean("repeatAtEnd", true))

        option.findViewById<Switch>(R.id.standbySw).performClick()
        assertFalse(option.options().getBoolean("standbyPlay", true))
        // A new visit shows what was saved.
        val again = AppHost.launch<OptionActivity>(option.intent)
        assertTrue(again.findViewById<Switch>(R.id.fromTopSw).isChecked)
        assertFalse(again.findViewById<Switch>(R.id.standbySw).isChecked)
        assertFalse(again.findViewById<Switch>(R.id.repeatAtEndSw).isChecked)
    }

    @Test
    fun theBufferPopupSavesApiAndSizeAndGatewayUsesThemAtTheNextStart() {
        // Robolectric's own Spinner selection reports a null view, which a device never does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val option = openOptions()
        val popup = option.findViewById<LinearLayout>(R.id.bufferPopup)
        assertEquals(View.GONE, popup.visibility)
        option.findViewById<View>(R.id.bufferToggle).performClick()
        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals(View.VISIBLE, option.findViewById<RadioGroup>(R.id.audioApiRG).visibility)
        assertTrue(option.findViewById<RadioButton>(R.id.audioAAudio).isChecked)
        // Before any choice the popup shows AAudio and 240 as both the device size and the size in
        // effect.
        assertEquals("240", option.findViewById<TextView>(R.id.deviceBufferSizeView).text.toString())
        val current = option.findViewById<TextView>(R.id.currentBufferSizeView)
        assertEquals("240", current.text.toString())

        // OpenSL ES restarts the engine on the size in effect (the device's).
        var mark = AppHost.synthMark()
        option.findViewById<RadioButton>(R.id.audioOpenSLES).performClick()
        // Switching to OpenSL ES sends setAPI 1 and then the size in effect, and stores 1 as
        // customAudioApi.
        assertEquals(listOf("setAPI 1", "changeEngineBufferSize 240"), AppHost.synthSince(mark))
        assertEquals(1, option.options().getInt("customAudioApi", -1))

        // A custom size turns the device-buffer switch off.
        val spinner = option.findViewById<Spinner>(R.id.customBufferSpin)
        val deviceSw = option.findViewById<Switch>(R.id.useDeviceBufferSw)
        mark = AppHost.synthMark()
        // Position 9 of the size list is 256. The listener runs once the main looper is idled,
        // which is why every setSelection is followed by idleMainLooper.
        spinner.setSelection(9)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("changeEngineBufferSize 256"), AppHost.synthSince(mark))
        assertEquals("256", current.text.toString())
        assertFalse(deviceSw.isChecked)
        assertFalse(option.options().getBoolean("useDeviceBuffer", true))
        assertEquals(256, option.options().getInt("customBufferSize", -1))

        // The switch goes back to the device's size and the placeholder entry.
        mark = AppHost.synthMark()
        // Turning the device switch back on sends 240 and moves the spinner to its placeholder at
        // position 0.
        deviceSw.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("changeEngineBufferSize 240"), AppHost.synthSince(mark))
        assertEquals(0, spinner.selectedItemPosition)
        assertTrue(option.options().getBoolean("useDeviceBuffer", false))

        // Then a smaller custom size; picking the placeholder "---" changes nothing.
        spinner.setSelection(4)
        ShadowLooper.idleMainLooper()
        mark = AppHost.synthMark()
        // Position 4 sets 96. Picking the placeholder afterwards sends no call and keeps 96 both
        // on screen and stored.
        spinner.setSelection(0)
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), AppHost.synthSince(mark))
        assertEquals("96", current.text.toString())
        assertEquals(96, option.options().getInt("customBufferSize", -1))

        mark = AppHost.synthMark()
        // A new start reads the stored API and size: setAPI 1 and initRhinoValues with 96.
        AppHost.start()
        val calls = AppHost.synthSince(mark)
        assertTrue(calls.contains("setAPI 1"))
        assertTrue(calls.contains("initRhinoValues 48000 96"))
    }

    @After
    fun spinnerAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun setDefaultKeepsTheValuesAndCallDefaultBringsThemBack() {
        // Call Default before any Set Default restores first-run values: repeatAtEnd on again,
        // master at 100.
        val option = openOptions()
        val master = option.findViewById<SeekBar>(R.id.masterVolSeek)
        // Call Default before any Set Default gives the first-run values.
        option.findViewById<Switch>(R.id.repeatAtEndSw).performClick()
        option.findViewById<View>(R.id.callDefault).performClick()
        Screens.answer("Call Default Values?", "Call")
        assertTrue(option.findViewById<Switch>(R.id.repeatAtEndSw).isChecked)
        assertEquals(100, master.progress)

        AppHost.drag(master, 60)
        AppHost.drag(option.findViewById(R.id.keyVolSeek), 30)
        option.findViewById<Switch>(R.id.fromTopSw).performClick()
        // Set Default copies the current master, key volume and fromTop into the userVolume file.
        option.findViewById<View>(R.id.setDefault).performClick()
        Screens.answer("Set Default Values?", "Set")
        val user = option.getSharedPreferences("userVolume", Context.MODE_PRIVATE)
        assertEquals(60, user.getInt("masterVolInt", -1))
        assertEquals(30, user.getInt("keyVol", -1))
        assertTrue(user.getBoolean("fromTop", false))

        AppHost.drag(master, 120)
        AppHost.drag(option.findViewById(R.id.keyVolSeek), 110)
        option.findViewById<Switch>(R.id.fromTopSw).performClick()
        // Cancle leaves both the snapshot and the screen as they are.
        option.findViewById<View>(R.id.setDefault).performClick()
        // Cancle leaves the snapshot at 60 even though the screen now shows 120.
        Screens.answer("Set Default Values?", "Cancle")
        assertEquals(60, user.getInt("masterVolInt", -1))

        val mark = AppHost.synthMark()
        // Call Default brings the snapshot back into the views, into optionSetting and to the
        // synth; the key volume goes out on channel 1, the same one the key bar drag uses.
        option.findViewById<View>(R.id.callDefault).performClick()
        Screens.answer("Call Default Values?", "Call")
        assertEquals(60, master.progress)
        assertEquals("30", option.findViewById<TextView>(R.id.keyVolView).text.toString())
        assertTrue(option.findViewById<Switch>(R.id.fromTopSw).isChecked)
        assertEquals(60, option.options().getInt("masterVolInt", -1))
        assertEquals(30, option.options().getInt("keyVol", -1))
        assertTrue(option.options().getBoolean("fromTop", false))
        val calls = AppHost.synthSince(mark)
        assertTrue(calls.contains("changeMasterVol 60"))
        assertTrue(calls.contains("volumeChange 1 30"))
    }

    @Test
    fun doneAndBackReturnOk() {
        val option = openOptions()
        // Done finishes the screen with RESULT_OK.
        option.findViewById<View>(R.id.done).performClick()
        assertTrue(option.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(option).resultCode)

        // Back first closes an open buffer popup, then leaves.
        val again = AppHost.launch<OptionActivity>(option.intent)
        // With the buffer popup open, the first back press only hides it; the second finishes with
        // RESULT_OK.
        again.findViewById<View>(R.id.bufferToggle).performClick()
        again.onBackPressed()
        assertEquals(View.GONE, again.findViewById<View>(R.id.bufferPopup).visibility)
        assertFalse(again.isFinishing)
        again.onBackPressed()
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
    }
}
