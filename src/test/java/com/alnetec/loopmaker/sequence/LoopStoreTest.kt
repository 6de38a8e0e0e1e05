/*
 * Drives the loop sequencer screen under Robolectric to check how a loop leaves and enters it:
 * extracting a bar range, saving to and renaming in keyloop.db, opening a loop handed back by the
 * loop browser, and importing MIDI files picked through the system chooser. Each test starts a
 * fresh screen with Seq.start and enters notes or clicks through the Seq helpers. Results are read
 * back as note strings, drawn rectangles, view texts and toasts, or, for saves, straight from the
 * database file. The midi helper builds the imported files in memory with javax.sound.midi and
 * registers them on the shadow content resolver under content URIs.
 */
package com.alnetec.loopmaker.sequence

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.OpenableColumns
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.sequence.Seq.click
import com.alnetec.loopmaker.sequence.Seq.drawnNotes
import com.alnetec.loopmaker.sequence.Seq.note
import com.alnetec.loopmaker.sequence.Seq.notes
import com.alnetec.loopmaker.sequence.Seq.options
import com.alnetec.loopmaker.sequence.Seq.row
import com.alnetec.loopmaker.sequence.Seq.shown
import com.alnetec.loopmaker.sequence.Seq.text
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage

@RunWith(RobolectricTestRunner::class)
class LoopStoreTest {

    /**
     * Replaces the whole text of the EditText with the given id, which is how the tests fill the
     * pop-up panels.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The rows of keyloop.db as "id name positions", read through a connection of our own. */
    private fun PlayerSequence.rows(): List<String> =
        SQLiteDatabase.openDatabase(getDatabasePath("keyloop.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT _id, loop FROM keyboardloop ORDER BY _id", null).use { c ->
                generateSequence { if (c.moveToNext()) JSONObject(c.getString(1)) to c.getInt(0) else null }
                    .map { (loop, id) -> "$id ${loop.getJSONObject("loopInfors").getString("loopName")} ${loop.getJSONObject("pattern").length()}" }
                    .toList()
            }
        }

    /**
     * Saves through the category panel: the save button must bring the panel up, then the four
     * fields are filled and the done button commits, so a clash with an existing name shows its
     * question only after this returns.
     */
    private fun PlayerSequence.saveAs(category: String, style: String, section: String, name: String) {
        click(R.id.save_db)
        assertTrue(shown(R.id.loopCateView))
        type(R.id.loopCateEt, category); type(R.id.loopStyleEt, style); type(R.id.loopSectionEt, section); type(R.id.loopNameEt, name)
        click(R.id.cateInputDone)
    }

    @Test
    fun extractKeepsABarRangeAsTheLoop() {
        val s = Seq.start()
        // The extract button lives in the second control row, which moreImgBtn opens.
        s.click(R.id.moreImgBtn)
        // Sets the loop to four bars so that the notes below can reach bar 4.
        s.click(R.id.barView)
        s.click(R.id.bar_4)
        for (bar in 0..3) s.note(s.row("kc_chord"), bar * 16 + bar, bar * 16 + bar)   // bar n+1, n sixteenths in
        s.click(R.id.extractBtn)
        assertTrue(s.shown(R.id.extractPop))
        s.type(R.id.extractStartBarEt, "2")
        s.type(R.id.extractEndBarEt, "3")
        s.click(R.id.doExtractBtn)
        // Notes at slots 0, 17, 34 and 51 are bar 1 tick 0, bar 2 tick 120, bar 3 tick 240 and bar
        // 4 tick 360, at 120 ticks a sixteenth; keeping bars 2 to 3 renumbers them as bars 1 and
        // 2.
        assertEquals(listOf("1/1/120 3000 90 120 0 0 0 2", "2/1/240 3000 90 120 0 0 0 2"), s.notes())
        // The sample bar count and the bar display both drop to the two extracted bars.
        assertEquals(listOf("2", "2"), listOf("${s.loopInfor.sampleBar}", s.text(R.id.barView)))
        assertEquals("Sample is extracted.", Seq.lastToast())
        assertFalse(s.shown(R.id.extractPop))

        // by the keyboard, with no end bar: just the start bar
        s.click(R.id.extractBtn)
        // The panel is opened again and filled without clicking doExtractBtn, so the keyboard
        // actions below must do the extraction.
        s.type(R.id.extractStartBarEt, "2")
        s.type(R.id.extractEndBarEt, "")
        // NEXT on the start field has to move focus to the end field, and DONE on the end field
        // then runs the extraction.
        s.findViewById<EditText>(R.id.extractStartBarEt).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(s.findViewById<EditText>(R.id.extractEndBarEt).isFocused)
        s.findViewById<EditText>(R.id.extractEndBarEt).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // With the end bar empty only bar 2 is kept; of the two bars left by the first extraction,
        // bar 2 holds the note at tick 240, which now becomes bar 1.
        assertEquals(listOf("1/1/240 3000 90 120 0 0 0 2"), s.notes())
        assertEquals(1, s.loopInfor.sampleBar)
    }

    @Test
    fun saveWritesLoopsToTheDatabaseAsksBeforeOverwritingAndTheTitleRenames() {
        val s = Seq.start()
        // One note on the chord row over slots 0 to 3, so the saved pattern has one position.
        s.note(s.row("kc_chord"), 0, 3)
        s.saveAs("Rock", "Straight", "A", "Riff 1")
        // rows() reads "id name positions" through its own read-only connection, so this checks
        // what actually reached the database file.
        assertEquals(listOf("1 Riff 1 1"), s.rows())
        assertEquals("Riff 1 is Saved.", Seq.lastToast())
        assertEquals("Riff 1", s.text(R.id.titleTv))
        // The four panel names are also written to the options under these keys.
        assertEquals(listOf("Rock", "Straight", "A", "Riff 1"), listOf("category", "style", "section", "loopName").map { s.options().getString(it, "") })
        assertFalse(s.shown(R.id.loopCateView))

        s.note(s.row("kc_chord"), 4, 7)
        s.click(R.id.save_db)
        assertEquals("Straight", s.text(R.id.loopStyleEt))            // the panel offers the last names
        s.type(R.id.loopNameEt, "Riff 2")
        // DONE on the name field saves like cateInputDone; the loop still holds the first note, so
        // Riff 2 becomes a second row with two positions.
        s.findViewById<TextView>(R.id.loopNameEt).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("1 Riff 1 1", "2 Riff 2 2"), s.rows())

        s.note(s.row("kc_voice_1"), 8, 8)
        // Reusing the names of row 1 must raise the overwrite question instead of writing at once.
        s.saveAs("Rock", "Straight", "A", "Riff 1")                    // the same names again
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The same name exists. Overwrite?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the dialog click before the database is read.
        ShadowLooper.idleMainLooper()
        // Row 1 is rewritten in place with the three positions now in the loop, and Riff 2 is left
        // untouched.
        assertEquals(listOf("1 Riff 1 3", "2 Riff 2 2"), s.rows())

        s.click(R.id.titleTv)                                          // rename: no database write
        assertTrue(s.shown(R.id.loopCateView))
        s.type(R.id.loopSectionEt, "B")
        s.type(R.id.loopNameEt, "Riff 3")
        s.click(R.id.cateInputDone)
        // The rename reaches the title, loopInfor.loopName and the stored section; the database
        // rows stay as they were.
        assertEquals(listOf("Riff 3", "Riff 3", "B"), listOf(s.text(R.id.titleTv), s.loopInfor.loopName, s.options().getString("section", "")))
        assertEquals(listOf("1 Riff 1 3", "2 Riff 2 2"), s.rows())
    }

    @Test
    fun openShowsTheLoopThatTheLoopBrowserReturns() {
        val s = Seq.start()
        // The demo database is opened read-only to supply loops just as they are stored.
        val demos = SQLiteDatabase.openDatabase(s.getDatabasePath("demos_keyloop.db").path, null, SQLiteDatabase.OPEN_READONLY)
        s.note(s.row("kc_chord"), 0, 1)
        s.click(R.id.open_db)                         // the browser left without a choice: nothing changes
        // Answers the intent just started with a cancelled result and no data.
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("1/1/0 3000 90 240 0 0 0 2"), s.notes())
        // Loads demo loops 3 and then 2; each pair gives the id and the expected title, bpm,
        // division and instrument texts.
        for ((id, shows) in listOf(3 to "Eighth Chords 120 8 Bright Piano", 2 to "Arpeggio Eighths 80 8 Grand Piano")) {
            s.click(R.id.open_db)
            val asked = shadowOf(s).nextStartedActivityForResult
            assertEquals(LoopActivity::class.java.name, asked.intent.component!!.className)
            // The browser is asked with action OPEN_LOOP, the keyboard instrument and request code
            // 12.
            assertEquals(listOf("OPEN_LOOP", "keyboard", "12"), listOf(asked.intent.action, asked.intent.getStringExtra("instrument"), "${asked.requestCode}"))
            // Reads the stored loop JSON for this id so that the result extras carry it as the
            // loop.
            val loop = demos.rawQuery("SELECT loop FROM keyboardloop WHERE _id = ?", arrayOf("$id")).use { it.moveToFirst(); it.getString(0) }
            shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putExtra("_id", "$id").putExtra("section", "A").putExtra("loop", loop).putExtra("bar", 1))
            ShadowLooper.idleMainLooper()
            assertEquals(shows, "${s.text(R.id.titleTv)} ${s.text(R.id.bpmView)} ${s.text(R.id.divView)} ${s.text(R.id.instView)}")
            val pattern = JSONObject(loop).getJSONObject("pattern")
            // Each pattern value is a JSON string whose entries are counted as notes, so the
            // expected note count is the sum of their lengths; both the note list and the drawn
            // notes must reach it.
            val stored = pattern.keys().asSequence().sumOf { JSONObject(pattern.getString(it)).length() }
            assertEquals(stored, s.notes().size)
            assertEquals(stored, s.drawnNotes().size)
        }
        // After the last load, loop 2, its first two notes come from the demo data, one of them a
        // pedal note.
        assertEquals(listOf("1/1/0 3003 85 240 0 0 0 2", "1/1/0 4000 90 1800 0 0 302 2"), s.notes().take(2))
        assertTrue(s.row("kf_pedal") >= 0)            // a degree the loop uses gets its row
        demos.close()
    }

    @Test
    fun importTurnsAMidiFileIntoTheLoop() {
        val s = Seq.start()
        s.click(R.id.moreImgBtn)
        // Every document shares this provider prefix; the file name is appended as the last path
        // segment.
        val files = "content://com.android.providers.downloads.documents/document/"
        // Key to tick, at 480 ticks a beat.
        val riff = listOf(60 to 0L, 64 to 480L, 67 to 1200L, 72 to 1440L, 60 to 1920L, 67 to 2520L)
        shadowOf(s.contentResolver).registerInputStream(Uri.parse(files + "riff.mid"), ByteArrayInputStream(midi("Riff", riff)))
        // run.mid raises every key by two and halves every tick.
        shadowOf(s.contentResolver).registerInputStream(Uri.parse(files + "run.mid"), ByteArrayInputStream(midi("Run", riff.map { (k, at) -> k + 2 to at / 2 })))
        // riff.txt has no registered stream and is refused by its extension, so the empty loop
        // stays empty.
        for (name in listOf("riff.txt", "riff.mid", "run.mid")) {
            s.click(R.id.importBtn)
            val asked = shadowOf(s).nextStartedActivityForResult
            val chooser = asked.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // Import asks through a chooser wrapping GET_CONTENT for any type, with request code
            // 2.
            assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "*/*", "2"),
                listOf(asked.intent.action, chooser.action, chooser.type, "${asked.requestCode}"))
            shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(files + name)))
            ShadowLooper.idleMainLooper()
            if (name == "riff.txt") {
                assertEquals("!Not a correct file type. \nPlease choose '.mid' file.", Seq.lastToast())
                assertEquals(emptyList<String>(), s.notes())
            } else assertEquals("$name is opened.", Seq.lastToast())
            if (name == "riff.mid") {
                // At four beats of 480 ticks a bar: 1200 is beat 3 plus 240, 1920 starts bar 2,
                // and 2520 is bar 2, beat 2 plus 120, so the loop takes two bars.
                assertEquals(listOf("1/1/0 60", "1/2/0 64", "1/3/240 67", "1/4/0 72", "2/1/0 60", "2/2/120 67"),
                    s.notes().map { it.split(" ").take(2).joinToString(" ") })
                assertEquals(listOf("Riff", "120", "2"), listOf(s.text(R.id.titleTv), s.text(R.id.bpmView), s.text(R.id.barView)))
            }
        }
        // The later import replaces the loop: halved ticks 600 and 720 fall 120 and 240 into beat
        // 2, and 1260, which is 300 ticks into beat 3, is expected at tick 360; everything fits in
        // one bar.
        assertEquals(listOf("1/1/0 62", "1/1/240 66", "1/2/120 69", "1/2/240 74", "1/3/0 62", "1/3/360 69"),
            s.notes().map { it.split(" ").take(2).joinToString(" ") })
        assertEquals(listOf("Run", "1"), listOf(s.text(R.id.titleTv), s.text(R.id.barView)))
    }

    @Test
    fun importTakesTheFileNameFromTheProviderWhenTheUriHasNone() {
        val s = Seq.start()
        s.click(R.id.moreImgBtn)
        // This document URI carries no file name, so the name has to come from the provider's
        // DISPLAY_NAME column.
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/msf:31")
        shadowOf(s.contentResolver).registerInputStream(doc, ByteArrayInputStream(midi("Riff", (0..3).map { 60 + it to it * 480L })))
        shadowOf(s.contentResolver).setCursor(doc, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("riff.mid"))) })
        s.click(R.id.importBtn)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        ShadowLooper.idleMainLooper()
        assertEquals("riff.mid is opened.", Seq.lastToast())
        // Keys 60 to 63 one beat apart fill beats 1 to 4 of bar 1.
        assertEquals(listOf("1/1/0 60", "1/2/0 61", "1/3/0 62", "1/4/0 63"), s.notes().map { it.split(" ").take(2).joinToString(" ") })
    }

    @Test
    fun importCountsTheBarsInTheFilesTimeSignature() {
        val s = Seq.start()
        s.click(R.id.moreImgBtn)
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/waltz.mid")
        // Four bars of 3/4 (1440 ticks each); the last note is on beat 3 of bar 4.
        val waltz = listOf(60 to 0L, 62 to 1440L, 64 to 2880L, 65 to 5280L)
        // beats = 3 adds a 3/4 time signature event to the file.
        shadowOf(s.contentResolver).registerInputStream(uri, ByteArrayInputStream(midi("Waltz", waltz, beats = 3)))
        s.click(R.id.importBtn)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        // 2880 is 2 * 1440, so it opens bar 3; 5280 is 3 * 1440 + 960, two beats into bar 4.
        assertEquals(listOf("1/1/0 60", "2/1/0 62", "3/1/0 64", "4/3/0 65"), s.notes().map { it.split(" ").take(2).joinToString(" ") })
        assertEquals("4", s.text(R.id.barView))
    }

    /** A one-track MIDI file: its name, 120 bpm, a time signature of [beats] if given and the notes (key to tick), each 200 ticks long. */
    private fun midi(name: String, notes: List<Pair<Int, Long>>, beats: Int = 0): ByteArray {
        // 480 ticks per quarter note, the unit of every tick the tests pass in.
        val sequence = Sequence(Sequence.PPQ, 480)
        val track = sequence.createTrack()
        // Meta type 3 is the track name, which the import shows as the title.
        track.add(MidiEvent(MetaMessage(3, name.toByteArray(), name.length), 0))
        // Meta type 0x51 is the standard set-tempo event.
        track.add(MidiEvent(MetaMessage(0x51, byteArrayOf(0x07, 0xA1.toByte(), 0x20), 3), 0))
        // Meta type 0x58 is the time signature: numerator [beats], then the denominator as a power
        // of two (2 for quarters), MIDI clocks per click and thirty-seconds per quarter.
        if (beats > 0) track.add(MidiEvent(MetaMessage(0x58, byteArrayOf(beats.toByte(), 2, 24, 8), 4), 0))
        for ((key, at) in notes) {
            // ShortMessage channels count from zero; each note goes on at velocity 100 and off at
            // velocity 0.
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 1, key, 100), at))
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 1, key, 0), at + 200))
        }
        // Written as a type 0 standard MIDI file.
        return ByteArrayOutputStream().also { MidiSystem.write(sequence, 0, it) }.toByteArray()
    }
}
