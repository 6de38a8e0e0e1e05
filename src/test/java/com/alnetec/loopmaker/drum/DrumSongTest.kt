/*
 * Robolectric tests that drive the drum song screen through its views: placing loops in bar slots
 * through the loop browser, tagging bars with accents and rhythms, playing, saving, reopening,
 * exporting to MIDI, and sending a loop to the drum sequence editor and back. The DrumScreens
 * helpers build the activity and simulate taps and drags. AppHost records synth calls, and
 * synthMark and synthSince compare only the calls made after a mark. Songs are written as files
 * under Gateway.STORAGE_DIR and read back later in the same test, so a save must come before the
 * open that uses its file.
 */
package com.alnetec.loopmaker.drum

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.drum.DrumScreens.bar
import com.alnetec.loopmaker.AppHost.drag
import com.alnetec.loopmaker.drum.DrumScreens.hit
import com.alnetec.loopmaker.drum.DrumScreens.listen
import com.alnetec.loopmaker.drum.DrumScreens.pickLoop
import com.alnetec.loopmaker.drum.DrumScreens.slot
import com.alnetec.loopmaker.drum.DrumScreens.song
import com.alnetec.loopmaker.drum.DrumScreens.songWithLoops
import com.alnetec.loopmaker.drum.DrumScreens.tap
import com.alnetec.loopmaker.drum.DrumScreens.typeName
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.DrumSongChaser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage

@RunWith(RobolectricTestRunner::class)
class DrumSongTest {

    /**
     * Tapping the bar first gives it the focus, and the loop picked in the browser lands on the
     * focused bar.
     */
    private fun DrumSong.place(bar: Int, section: String, name: String) {
        tap(bar(bar))
        findViewById<View>(R.id.loopBtn).performClick()
        pickLoop(this, section, name)
    }

    /**
     * The label of the loop slot paired with bar n; it is an empty string where no loop has been
     * placed, as bar 2 shows in the first test.
     */
    private fun DrumSong.loopLabel(n: Int) = songTable.getLoopSlot(bar(n)).text.toString()

    /**
     * Opens the count-in choice and picks preBar0, so playback and export begin right at bar 1
     * with no count-in bars before it.
     */
    private fun DrumSong.noPreCount() {
        findViewById<View>(R.id.preBarView).performClick()
        findViewById<RadioButton>(R.id.preBar0).performClick()
    }

    @Test
    fun theTableHasOneSlotPerBarAndLoopsArePlacedThroughTheLoopBrowser() {
        val song = songWithLoops()
        val table = song.findViewById<LinearLayout>(R.id.chordTable)
        // The 32 bars are laid out as 4 rows of 8 slots, and each bar is tagged with BarChaser(n,
        // 1, 0), the same key form that loopList and chordList use.
        assertEquals(32, song.tableBar)
        assertEquals(4, table.childCount)
        assertEquals(8, (table.getChildAt(0) as LinearLayout).childCount)
        assertTrue((1..32).all { song.bar(it).tag == BarChaser(it, 1, 0) })
        // Of the first five bars, only bars 1 and 5 show their number; bars 2 to 4 are blank.
        assertEquals(listOf("1", "", "", "", "5"), (1..5).map { song.bar(it).text.toString() })

        song.place(1, "A", "Beat")
        song.place(3, "B", "Fill")
        song.place(4, "B", "Fill")
        // A second loop on bar 4 replaces the Fill, so loopList keeps one entry per bar, listed in
        // bar order, and bar 2 stays without a loop.
        song.place(4, "A", "Beat")
        assertEquals(listOf("1:1:0", "3:1:0", "4:1:0"), song.loopList.keys.map { it.toString() })
        assertEquals(listOf("Beat", "", "Fill", "Beat"), (1..4).map { song.loopLabel(it) })
        // Each loop is stored as a JSON string, and the Fill's pattern has exactly four positions,
        // 1:1:0 to 1:4:0.
        val fill = JSONObject(song.loopList[BarChaser(3, 1, 0)]!!).getJSONObject("pattern")
        assertEquals(listOf("1:1:0", "1:2:0", "1:3:0", "1:4:0"), fill.keys().asSequence().toList().sorted())
        // The focus stays on the last bar that received a loop.
        assertEquals(BarChaser(4, 1, 0), song.songTable.focusedChaser)
    }

    @Test
    fun tagsMarkTheFocusedBarAndPlayStartsAndStopsTheDrums() {
        val song = songWithLoops()
        song.place(1, "A", "Beat")
        song.place(3, "B", "Fill")

        // Accenting bar 2 stores the dynamic in chordList and replaces the bar's blank label with
        // a marker.
        tap(song.bar(2))
        song.findViewById<View>(R.id.accentBtn).performClick()
        assertEquals("accent", song.chordList[BarChaser(2, 1, 0)]!!.dynamic)
        assertTrue(song.bar(2).text.isNotEmpty())
        tap(song.bar(5))
        // The synco button cycles bar 5 through syn8, then syn16, then no tag at all. Removing the
        // tag drops the chordList entry and brings back the label "5".
        val synco = song.findViewById<View>(R.id.syncoBtn)
        synco.performClick()
        assertEquals("syn8", song.chordList[BarChaser(5, 1, 0)]!!.rhythm)
        synco.performClick()
        assertEquals("syn16", song.chordList[BarChaser(5, 1, 0)]!!.rhythm)
        synco.performClick()
        assertFalse(song.chordList.containsKey(BarChaser(5, 1, 0)))
        assertEquals("5", song.bar(5).text.toString())
        // The delay button then tags the same bar with del8.
        song.findViewById<View>(R.id.delayBtn).performClick()
        assertEquals("del8", song.chordList[BarChaser(5, 1, 0)]!!.rhythm)

        // Bars of 1.2 s at 200 bpm from bar 1, no count-in: Beat, Beat with an accent, then Fill.
        song.noPreCount()
        song.findViewById<View>(R.id.bpmView).performClick()
        drag(song.findViewById(R.id.bpmSeekBar), 160)
        // Playback starts from the focused bar, so bar 1 is tapped before play.
        tap(song.bar(1))
        song.findViewById<View>(R.id.seq_play).performClick()
        assertTrue(song.isRunning)
        // At 1.2 s a bar, 3500 ms covers bars 1 and 2 and most of bar 3, so the Fill's notes are
        // heard. Each entry's second value is a synth call such as "noteOn channel note velocity".
        val heard = listen(3500).map { it.second }.filter { it.startsWith("noteOn") }
        // The mark is taken after listening, so after holds only what the synth receives once stop
        // has been pressed; listen(600) lets half a bar go by.
        val mark = AppHost.synthMark()
        song.findViewById<View>(R.id.seq_stop).performClick()
        listen(600)
        val after = AppHost.synthSince(mark)

        assertEquals(listOf("noteOn 9 36 90", "noteOn 9 38 90"), heard.take(2))
        // The accented bar opens with two notes in either order, so they are compared as a set.
        // Their velocity is raised from 90 into the range 100 to 109 rather than to one fixed
        // value.
        val accent = heard.drop(2).take(2)
        assertEquals(setOf("noteOn 9 49", "noteOn 9 36"), accent.map { it.substringBeforeLast(' ') }.toSet())
        assertTrue(accent.all { it.substringAfterLast(' ').toInt() in 100..109 })
        assertTrue(heard.contains("noteOn 9 42 90"))
        assertFalse(song.isRunning)
        // Stopping sends allSoundOff on channel 9, and no note starts after the stop.
        assertTrue(after.contains("allSoundOff 9"))
        assertFalse(after.any { it.startsWith("noteOn") })
    }

    @Test
    fun theSongIsSavedOpenedAgainAndExportedToMidi() {
        val song = songWithLoops()
        song.place(1, "A", "Beat")
        song.place(2, "B", "Fill")
        tap(song.bar(2))
        song.findViewById<View>(R.id.accentBtn).performClick()
        song.noPreCount()

        song.findViewById<View>(R.id.save_db).performClick()
        typeName(song, "Groove")
        // The save writes Groove.kls; its chordList stores the accent as the last colon-separated
        // field, with the fields before it empty.
        val saved = JSONObject(File(Gateway.STORAGE_DIR, "Groove.kls").readText())
        assertEquals(listOf("1:1:0", "2:1:0"), saved.getJSONObject("loopList").keys().asSequence().toList().sorted())
        assertEquals("::::accent", saved.getJSONObject("chordList").getString("2:1:0"))

        // The file picker hands back a file that is not a song, then the song.
        val other = song()
        // Simulates the file picker: open_db starts a chooser whose wrapped intent is
        // ACTION_GET_CONTENT, and the result hands back RESULT_OK with a file URI.
        fun open(file: File) {
            other.findViewById<View>(R.id.open_db).performClick()
            val request = shadowOf(other).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            shadowOf(other).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A plain text file is refused with a toast starting "!Not a correct file type.", and the
        // song's loops stay empty.
        open(File(Gateway.STORAGE_DIR, "notes.txt").apply { writeText("bar 1: kick") })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("!Not a correct file type."))
        assertTrue(other.loopList.isEmpty())
        open(File(Gateway.STORAGE_DIR, "Groove.kls"))
        assertEquals("Groove.kls is opened.", ShadowToast.getTextOfLatestToast())
        assertEquals(song.loopList, other.loopList)
        assertEquals(listOf("Beat", "Fill"), listOf(1, 2).map { other.songTable.getLoopSlot(other.bar(it)).text.toString() })
        assertEquals("accent", other.chordList[BarChaser(2, 1, 0)]!!.dynamic)

        // A legacy drum song (no sectionList, loops keyed position:section:bars) opens; one whose
        // key or loop is malformed reports the failure.
        val beat = saved.getJSONObject("loopList").getString("1:1:0")
        // Works on a copy, so saved itself keeps its sectionList and chordList.
        val legacy = JSONObject(saved.toString()).apply { remove("sectionList"); remove("chordList") }
        // Each call replaces the loopList of legacy with a single entry, rewrites Old.kls and
        // returns the toast shown after opening it.
        fun openLegacy(key: String, loop: String): String {
            open(File(Gateway.STORAGE_DIR, "Old.kls").apply { writeText(legacy.put("loopList", JSONObject().put(key, loop)).toString()) })
            return ShadowToast.getTextOfLatestToast()
        }
        // Position 0 of legacy key "0:A:2" becomes bar 1, and its last field, 2, becomes
        // repeatBar.
        assertEquals("Old.kls is opened.", openLegacy("0:A:2", beat))
        assertEquals(listOf(beat, 2), listOf(other.loopList[BarChaser(1, 1, 0)], other.repeatBar))
        // A non-numeric position and a loop that is not JSON both fail the whole open.
        assertEquals(listOf("Old.kls open failed", "Old.kls open failed"), listOf(openLegacy("first:A:2", beat), openLegacy("0:A:2", "Beat")))

        // Export, with the focus past the repeat bar (an export starts at bar 1): bar 1 plays Beat,
        // bar 2 the accented Fill, bars 3-4 Fill again, at 480 ticks a beat.
        tap(song.bar(song.repeatBar + 1))
        // The export is named through the same dialog as the save, and it writes Groove.mid next
        // to the song file.
        song.findViewById<View>(R.id.export).performClick()
        typeName(song, "Groove")
        assertEquals("Groove.mid Exported", ShadowToast.getTextOfLatestToast())
        val midi = MidiSystem.getSequence(File(Gateway.STORAGE_DIR, "Groove.mid"))
        assertEquals(480, midi.resolution)
        val events = midi.tracks.flatMap { t -> (0 until t.size()).map { t.get(it) } }
        // Meta type 0x51 is the MIDI set-tempo event, whose three bytes are microseconds per
        // quarter note in big-endian order. 600000 µs works out to 100 bpm.
        val tempo = events.map { it.message }.filterIsInstance<MetaMessage>().first { it.type == 0x51 }.data
        assertEquals(600000, tempo.fold(0) { acc, b -> acc * 256 + (b.toInt() and 0xff) })
        // Only note-ons with a velocity above 0 count, because a note-on with velocity 0 acts as a
        // note-off. Each hit is kept as its tick paired with "channel:note".
        val hits = events.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_ON && m.data2 > 0 } == true }
            .map { it.tick to (it.message as ShortMessage).let { m -> "${m.channel}:${m.data1}" } }.sortedBy { it.first }
        // At 480 ticks a beat, a 4-beat bar is 1920 ticks long: bar 1 has hits at 0 and 960, and
        // bar 2 starts at 1920 with the accented pair.
        assertEquals(listOf(0L to "9:36", 960L to "9:38"), hits.filter { it.first < 1920 })
        assertEquals(setOf("9:49", "9:36"), hits.filter { it.first == 1920L }.map { it.second }.toSet())
        // 4320 = 3840 + 480, so this hit sits on the second beat of bar 3.
        assertTrue(hits.contains(4320L to "9:42"))
        // Tick 3840 is the start of bar 3, and bars 3 and 4 together hold 8 hits.
        assertEquals(8, hits.count { it.first >= 3840 })
        assertFalse(song.isRunning)
    }

    @Test
    fun aLoopOfTheSongIsEditedInTheDrumScreenAndComesBack() {
        val song = songWithLoops()
        song.place(1, "A", "Beat")
        song.place(3, "B", "Fill")
        // modiLoopBtn first shows the askJoinPop choice. Editing a single loop starts DrumSequence
        // for a result with request code MODI_LOOP, and the editor is launched from that intent.
        fun edit(n: Int): Pair<DrumSequence, Intent> {
            tap(song.bar(n))
            song.findViewById<View>(R.id.modiLoopBtn).performClick()
            assertEquals(View.VISIBLE, song.findViewById<View>(R.id.askJoinPop).visibility)
            song.findViewById<Button>(R.id.editOneLoopBtn).performClick()
            val request = shadowOf(song).nextStartedActivityForResult
            assertEquals(IntentCode.MODI_LOOP.ordinal, request.requestCode)
            return AppHost.launch<DrumSequence>(request.intent) to request.intent
        }

        val (editor, request) = edit(3)
        assertTrue(editor.modiMode)
        assertEquals("90:40:0:0:0:0", editor.hit(1, 2, 0, HAT).toString())
        // Adds a note at position 1:4:0 of the loop being edited.
        editor.slot(1, 4, 0, SNARE).performClick()
        // The song button ends the editor with its result, which is handed back to the song by
        // hand.
        editor.findViewById<View>(R.id.song).performClick()
        assertTrue(editor.isFinishing)
        shadowOf(song).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val pattern = JSONObject(song.loopList[BarChaser(3, 1, 0)]!!).getJSONObject("pattern")
        // Position 1:4:0 of bar 3's stored loop now holds two note keys, and the bar keeps the
        // loop's name.
        assertEquals(listOf("38", "42"), JSONObject(pattern.getString("1:4:0")).keys().asSequence().toList().sorted())
        assertEquals("Fill", song.loopLabel(3))

        // Back from an edit asks first, and leaving without saving keeps the song's loop.
        val beat = song.loopList[BarChaser(1, 1, 0)]
        val (second, request2) = edit(1)
        second.slot(1, 2, 0, SNARE).performClick()
        // Going back with an unsaved change asks for confirmation before leaving.
        second.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Back to song without saving?", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the dialog click queued on the main looper, before isFinishing and
        // the result code are checked.
        ShadowLooper.idleMainLooper()
        assertTrue(second.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).resultCode)
        shadowOf(song).receiveResult(request2, shadowOf(second).resultCode, shadowOf(second).resultIntent)
        // A cancelled edit leaves bar 1's stored loop exactly as it was.
        assertEquals(beat, song.loopList[BarChaser(1, 1, 0)])
    }

    @Test
    fun aDrumSongPositionIsOneKeyWhateverItsSectionAndRepeats() {
        // A hash set lookup uses both hashCode and equals, so both must ignore the section and the
        // repeat count and compare only position 5.
        assertTrue(hashSetOf(DrumSongChaser(5, "A", 2)).contains(DrumSongChaser(5, "B", 4)))
    }
}
