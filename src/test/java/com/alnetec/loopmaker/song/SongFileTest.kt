/*
 * Covers the song screen's file paths: renaming, saving .kls JSON into Gateway.STORAGE_DIR,
 * opening through the picker by file or content URI, loading demos from the demo database, and
 * refusing files that are not songs. open answers the picker request that open_db starts, and demo
 * selects a row of the demo spinner. Documents is a provider whose URIs end in an id, so the
 * display name can only come from its query. The last test parses an empty legacy chord map.
 */
package com.alnetec.loopmaker.song

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.song.SongScreen.chord
import com.alnetec.loopmaker.song.SongScreen.chords
import com.alnetec.loopmaker.song.SongScreen.idle
import com.alnetec.loopmaker.song.SongScreen.length
import com.alnetec.loopmaker.song.SongScreen.name
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.slotCount
import com.alnetec.sequencer.midi.DataHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SongFileTest {

    /** Picks a file in the picker that the open button starts. */
    private fun open(song: PlayerSong, file: Uri) {
        song.findViewById<View>(R.id.open_db).performClick()
        // The picker request wraps the GET_CONTENT intent in EXTRA_INTENT, the way a chooser does,
        // so the inner intent's action is checked.
        val request = shadowOf(song).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // RESULT_OK with the URI as data is what the screen reads as the chosen file. idle then
        // lets it load on the main looper.
        shadowOf(song).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        idle()
    }

    /** A document provider whose URIs end in an id, not a file name; it names every document Evening.kls. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each query answers one row whatever the URI, so every document here gets the name
         * Evening.kls.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Evening.kls")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun demo(song: PlayerSong, position: Int) {
        song.findViewById<View>(R.id.demos).performClick()
        // Robolectric's spinner reports a selection without its view unless told to select as
        // Android does; laid out, the spinner has the view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val spinner = song.findViewById<Spinner>(R.id.demoSpinner)
        // Measuring and laying out give the spinner a size, so the real selection has an item
        // view. Laying out again after setSelection places the newly selected item.
        spinner.measure(0, 0)
        spinner.layout(0, 0, 520, 96)
        spinner.setSelection(position)
        spinner.layout(0, 0, 520, 96)
        // Clearing the property lets any later spinner use Robolectric's default selection again.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        idle()
    }

    @Test
    fun songsAreRenamedSavedOpenedAndLoadedFromTheDemos() {
        val song = SongScreen.open()
        chord(song, 1, "C", "ma")
        chord(song, 2, "F", "ma")
        chord(song, 3, "G", "dom_7")
        section(song, 1, "A", changeLoops = false)
        length(song, "16")

        name(song, song.findViewById(R.id.titleTv), "Evening")
        assertEquals(listOf("Evening", "Evening"), listOf(song.findViewById<TextView>(R.id.titleTv).text, song.songInfor.title))
        // name returns the started save intent, and its "name" extra carries the entered name.
        val saving = name(song, song.findViewById(R.id.save_db), "Evening")
        assertEquals("Evening", saving.intent.getStringExtra("name"))
        val saved = File(Gateway.STORAGE_DIR, "Evening.kls")
        assertEquals("Evening.kls is saved.", ShadowToast.getTextOfLatestToast())
        val json = JSONObject(saved.readText())
        // The saved JSON keeps title and tableBar under songInfors, and tableBar is the 16 set by
        // length.
        assertEquals(listOf("Evening", 16), listOf(json.getJSONObject("songInfors").getString("title"), json.getJSONObject("songInfors").getInt("tableBar")))
        // chordList is saved as an object with one key per chord, three here.
        assertEquals(3, json.getJSONObject("chordList").length())
        // An empty name saves under the time of day.
        name(song, song.findViewById(R.id.save_db), "")
        // The regex wants four digits followed by five dash-separated pairs of digits before .kls.
        assertTrue(Gateway.STORAGE_DIR.list()!!.any { it.matches(Regex("\\d{4}(-\\d\\d){5}\\.kls")) })

        // A demo whose name holds a quote is found as well.
        song.demoDb.execSQL("INSERT INTO demosong (name, song) SELECT ?, song FROM demosong WHERE name = 'Jazz ii-V-I'", arrayOf("Rock 'n' Roll"))
        // Position 3 is the inserted row. Position 1 opens Pop Ballad and position 2 Jazz ii-V-I,
        // as the other test shows.
        demo(song, 3)
        assertEquals("Rock 'n' Roll is opened.", ShadowToast.getTextOfLatestToast())
        demo(song, 1)
        assertEquals("Pop Ballad is opened.", ShadowToast.getTextOfLatestToast())
        // The demo replaces title, tempo and chords: Pop Ballad, 80 bpm and eight chords.
        assertEquals(listOf("Pop Ballad", "80", "8"), listOf(song.title, song.bpm.toString(), song.chordList.size.toString()))
        assertEquals(listOf("Whole Chords", "Arpeggio Eighths"), listOf(SongScreen.loopMark(song, 1), SongScreen.loopMark(song, 5)))
        assertEquals("Am", slot(song, 2).text.toString())

        // A document provider's URI holds an id; the name it gives is checked.
        Robolectric.buildContentProvider(Documents::class.java).create("documents")
        val document = Uri.parse("content://documents/document/42")
        // The stream registered for the id URI is the saved file's content. Opening therefore
        // reads the Evening song, while its name comes only from the provider.
        shadowOf(song.contentResolver).registerInputStream(document, saved.inputStream())
        open(song, document)
        assertEquals("Evening.kls is opened.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, song.chordList.size)
        // A demo is loaded in between, so the second open has to replace the demo's eight chords
        // with the file's three.
        demo(song, 1)
        open(song, Uri.fromFile(saved))
        assertEquals("Evening.kls is opened.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1:1:0=C:ma:C::", "2:1:0=F:ma:F::", "3:1:0=G:dom_7:G::"), chords(song))
        // Title, 16 one-slot bars and section A at bar 1 all come back from the file.
        assertEquals(listOf("Evening", "16", "A"), listOf(song.findViewById<TextView>(R.id.titleTv).text.toString(), slotCount(song).toString(), SongScreen.section(song, 1)))

        // A file that is not a song is refused and the song stays.
        val notes = File(Gateway.STORAGE_DIR, "notes.txt").apply { writeText("C F G") }
        // The text file is not song JSON, so the open is refused with a toast and the three chords
        // stay.
        open(song, Uri.fromFile(notes))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("!Not a correct file type."))
        assertEquals(3, song.chordList.size)
    }

    @Test
    fun aSongOpenedInAnotherGridTakesChordsWhereTapped() {
        val song = SongScreen.open()
        // v_4 is set before loading so the test can show that the demo's own masterView v_1
        // replaces it, giving four slots.
        song.findViewById<RadioButton>(R.id.v_4).isChecked = true
        demo(song, 2)
        assertEquals(listOf("Jazz ii-V-I", "v_1", "4"), listOf(song.title, song.masterView, slotCount(song).toString()))
        // In the demo's one-slot-a-bar grid, slot 3 is bar 3 beat 1, not a slot counted in the v_4
        // grid.
        chord(song, 3, "E", "mi_7")
        assertEquals("E:mi_7:E::", song.chordList[com.alnetec.sequencer.chaser.BarChaser(3, 1, 0)].toString())
        // chordList is kept in position order, so firstEntry is still bar 1's D mi_7.
        assertEquals("D:mi_7:D::", song.chordList.firstEntry().value.toString())
    }

    @Test
    fun aLegacyChordMapWithNoEntriesGivesNoChords() {
        // "{}" gives an empty map rather than failing.
        assertEquals(0, DataHandler().stringToChordMap("{}").size)
    }
}
