/*
 * Robolectric tests that drive the loop browser screen as its callers do: the sequencer host,
 * opened with its open_db button, and the song screen, opened with its loopBtn, styleBtn and
 * sectionBtn buttons. Each test starts a host with AppHost.start, seeds preset or user loops
 * through LoopScreens, and opens the browser with openBrowser, which pairs the screen with the
 * request code it was started for. After the screen finishes, giveBack hands over its result
 * Intent, and the test then checks the extras and what the caller shows. State carries between
 * steps through the "optionSetting" preferences, the keyloop.db database and .klg files under
 * Gateway.STORAGE_DIR.
 */
package com.alnetec.loopmaker.loop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.loop.LoopScreens.NO
import com.alnetec.loopmaker.loop.LoopScreens.YES
import com.alnetec.loopmaker.loop.LoopScreens.answer
import com.alnetec.loopmaker.loop.LoopScreens.browse
import com.alnetec.loopmaker.loop.LoopScreens.columns
import com.alnetec.loopmaker.loop.LoopScreens.loopJson
import com.alnetec.loopmaker.loop.LoopScreens.loopRow
import com.alnetec.loopmaker.loop.LoopScreens.openBrowser
import com.alnetec.loopmaker.loop.LoopScreens.row
import com.alnetec.loopmaker.loop.LoopScreens.rows
import com.alnetec.loopmaker.loop.LoopScreens.tap
import com.alnetec.loopmaker.loop.LoopScreens.toast
import com.alnetec.loopmaker.loop.LoopScreens.typeName
import com.alnetec.loopmaker.loop.LoopScreens.userRows
import com.alnetec.loopmaker.support.util.NameActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelephonyManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoopActivityTest {
    /**
     * Reads the same preferences file the screen writes, so tests can see the kept category,
     * style, section, loopSet and groupName values.
     */
    private fun prefs(activity: Activity) = activity.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
    /**
     * Resolves the color through the activity so it compares equal with what views report as
     * currentTextColor or as a ColorDrawable's color.
     */
    private fun color(activity: Activity, res: Int) = activity.getColor(res)
    /**
     * Robolectric's shadow drawable records the resource id the image came from, which is how the
     * on and off listen icons are told apart; the cast throws if the view is not an ImageButton.
     */
    private fun icon(button: View) = shadowOf((button as ImageButton).drawable).createdFromResId
    private fun listen(activity: Activity, name: String) = loopRow(activity, name).findViewById<ImageButton>(R.id.listenBtn)
    /**
     * Setting isChecked fires the box's checked-change listener but not its click listener, so the
     * screen's reaction to a check is what gets exercised.
     */
    private fun check(activity: Activity, name: String) {
        loopRow(activity, name).findViewById<CheckBox>(R.id.checkBox).isChecked = true
    }

    /** Waits (bounded) until the synth has been sent a note on channel 1 after [mark]. */
    private fun notesSince(mark: Long): List<String> {
        // At most 100 rounds of a 100 ms sleep, so the wait gives up after roughly ten seconds
        // with an empty list, and the caller's any check then fails instead of hanging.
        repeat(100) {
            // Whole message texts are kept so callers can match the note number, for example
            // "noteOn 1 60 " for note 60.
            val notes = AppHost.synthSince(mark).filter { it.startsWith("noteOn 1 ") }
            if (notes.isNotEmpty()) return notes
            // The sleep gives time to work that does not run on the main looper, and idling the
            // main looper then runs whatever was posted there before the next poll.
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        return emptyList()
    }

    @Test
    fun browseCategoryStyleSectionLoopAndKeepTheChoice() {
        val seq = AppHost.start()
        LoopScreens.putPresets(seq, loopJson("Pop", "Ballad", "A", "Zed"), loopJson("Pop", "Ballad", "A", "Alpha"),
            loopJson("Pop", "Disco", "B", "Four"))
        val loop = openBrowser(seq, R.id.open_db).screen
        // Before any tap, only the category column has rows; the style, section and loop columns
        // start empty.
        assertEquals(listOf(listOf("Jazz", "Pop", "Rock"), listOf(), listOf(), listOf()), columns(loop))

        tap(loop, R.id.jamtrackCate, "Pop")
        assertEquals(listOf("Ballad", "Disco"), rows(loop, R.id.jamtrackStyle))
        tap(loop, R.id.jamtrackStyle, "Ballad")
        assertEquals(listOf("A", "B"), rows(loop, R.id.jamtrackSection))
        tap(loop, R.id.jamtrackSection, "A")
        // The loop column is sorted by name: Alpha comes before Zed although Zed was put first.
        assertEquals(listOf("Alpha", "Whole Chords", "Zed"), rows(loop, R.id.jamLoopList))
        val selected = color(loop, R.color.loopListSelected)
        // The chosen style row gets a loopListSelected ColorDrawable background, while an unchosen
        // row keeps a null background, so the highlight is told apart by whether a background is
        // present.
        assertEquals(selected, (row(loop, R.id.jamtrackStyle, "Ballad").background as ColorDrawable).color)
        assertEquals(null, row(loop, R.id.jamtrackStyle, "Disco").background)
        assertEquals(listOf("Pop", "Ballad", "A"), listOf("category", "style", "section").map { prefs(loop).getString(it, null) })

        // The choice is kept: the browser opens again on it.
        loop.onBackPressed()
        // A fresh browser rebuilds all four columns from the kept choice without any tap.
        val again = openBrowser(seq, R.id.open_db).screen
        assertEquals(listOf(listOf("Jazz", "Pop", "Rock"), listOf("Ballad", "Disco"), listOf("A", "B"),
            listOf("Alpha", "Whole Chords", "Zed")), columns(again))
    }

    @Test
    fun switchBetweenPresetAndUserLoops() {
        val seq = AppHost.start()
        LoopScreens.saveUserLoop(seq, "Funk", "Groove", "A", "Mine")
        LoopScreens.saveUserLoop(seq, "Funk", "Groove", "A", "Yours")
        val loop = openBrowser(seq, R.id.open_db).screen
        val preset = loop.findViewById<Button>(R.id.loopPresetBtn)
        val user = loop.findViewById<Button>(R.id.loopUsersetBtn)
        assertEquals(listOf("Jazz", "Pop", "Rock"), rows(loop, R.id.jamtrackCate))
        // Preset is the set shown on opening, marked by its button's seleColor text.
        assertEquals(color(loop, R.color.seleColor), preset.currentTextColor)

        user.performClick()
        // Right after the switch, every column is expected to be filled: the one user category,
        // style and section, and both loop names.
        assertEquals(listOf(listOf("Funk"), listOf("Groove"), listOf("A"), listOf("Mine", "Yours")), columns(loop))
        assertEquals(color(loop, R.color.seleColor), user.currentTextColor)
        assertEquals(color(loop, R.color.fontBlack), preset.currentTextColor)
        // The chosen set is stored under loopSet as "Userset" or "Preset".
        assertEquals("Userset", prefs(loop).getString("loopSet", null))

        preset.performClick()
        assertEquals(listOf("Jazz", "Pop", "Rock"), rows(loop, R.id.jamtrackCate))
        assertEquals("Preset", prefs(loop).getString("loopSet", null))
    }

    @Test
    fun previewPlaysTheLoopAndTapAgainStops() {
        val seq = AppHost.start()
        LoopScreens.putPresets(seq, loopJson("Pop", "Ballad", "A", "Alpha"),
            loopJson("Pop", "Ballad", "A", "Beta", chord = "D:ma:D"))
        val loop = openBrowser(seq, R.id.open_db).screen
        browse(loop, "Pop", "Ballad", "A")

        // A mark is taken before each click so that notesSince and synthSince see only the
        // messages sent after it.
        var mark = AppHost.synthMark()
        listen(loop, "Alpha").performClick()
        // In MIDI note numbers, 60 is C and 62 is D, so the D chord given to Beta is what tells
        // its notes apart from Alpha's.
        assertTrue(notesSince(mark).any { it.startsWith("noteOn 1 60 ") })
        assertEquals(R.drawable.ic_listen_loop_on, icon(listen(loop, "Alpha")))

        // Another row's button switches to that loop.
        mark = AppHost.synthMark()
        listen(loop, "Beta").performClick()
        assertTrue(notesSince(mark).any { it.startsWith("noteOn 1 62 ") })
        // Switching rows turns Alpha's icon off and Beta's on, so only the playing row shows the
        // on icon.
        assertEquals(R.drawable.ic_listen_loop_off, icon(listen(loop, "Alpha")))
        assertEquals(R.drawable.ic_listen_loop_on, icon(listen(loop, "Beta")))

        mark = AppHost.synthMark()
        listen(loop, "Beta").performClick()
        // Tapping the playing row again sends allSoundOff on channel 1 and turns that row's icon
        // off.
        assertTrue(AppHost.synthSince(mark).contains("allSoundOff 1"))
        assertEquals(R.drawable.ic_listen_loop_off, icon(listen(loop, "Beta")))
    }

    @Test
    fun pickLoopReturnsTheExtrasItsCallerReads() {
        val seq = AppHost.start()
        LoopScreens.putPresets(seq, loopJson("Pop", "Ballad", "A", "Zed", bpm = 132), loopJson("Pop", "Disco", "B", "Four"))

        // OPEN_LOOP from the loop editor: _id, section, loop, bar, instrument; the editor loads the loop.
        val open = openBrowser(seq, R.id.open_db)
        // The code is the request code the browser was started with, compared against the
        // IntentCode ordinal.
        assertEquals(IntentCode.OPEN_LOOP.ordinal, open.code)
        browse(open.screen, "Pop", "Ballad", "A")
        // Tapping a row's info layout picks that loop and finishes the browser at once.
        loopRow(open.screen, "Zed").findViewById<View>(R.id.loopInforLayout).performClick()
        assertTrue(open.screen.isFinishing)
        val picked = open.giveBack()!!
        // The key set is compared exactly, so any extra or missing extra fails the test.
        assertEquals(setOf("_id", "section", "loop", "bar", "instrument"), picked.extras!!.keySet())
        assertEquals("A", picked.getStringExtra("section"))
        assertEquals(1, picked.getIntExtra("bar", 0))
        assertEquals("Zed", seq.findViewById<TextView>(R.id.titleTv).text.toString())
        // The host then shows the picked loop's name and the bpm of 132 that was given to
        // loopJson.
        assertEquals("132", seq.findViewById<TextView>(R.id.bpmView).text.toString())

        // APPLY_LOOP from the song table: loop and name; the song puts it on the focused bar.
        seq.findViewById<View>(R.id.song).performClick()
        // The click on the song button opens the song screen, which follow returns as the expected
        // type.
        val song: SongActivity = AppHost.follow()!!
        val apply = openBrowser(song, R.id.loopBtn)
        assertEquals(IntentCode.APPLY_LOOP.ordinal, apply.code)
        browse(apply.screen, "Pop", "Disco", "B")
        loopRow(apply.screen, "Four").findViewById<View>(R.id.loopInforLayout).performClick()
        val applied = apply.giveBack()!!
        // Applying a loop returns only loop and name, unlike the five extras of OPEN_LOOP.
        assertEquals(setOf("loop", "name"), applied.extras!!.keySet())
        assertEquals("Four", applied.getStringExtra("name"))
        // The song's first loopList entry holds the loop as JSON text, whose loopInfors carry the
        // loop name.
        assertEquals("Four", JSONObject(song.loopList.firstEntry()!!.value).getJSONObject("loopInfors").getString("loopName"))
    }

    @Test
    fun applyStyleAndSectionToTheSong() {
        val seq = AppHost.start()
        LoopScreens.putPresets(seq, loopJson("Pop", "Soft", "B", "Bee"), loopJson("Pop", "Soft", "A", "Four"))
        seq.findViewById<View>(R.id.song).performClick()
        val song: SongActivity = AppHost.follow()!!

        val style = openBrowser(song, R.id.styleBtn)
        // The first child of layoutStyle is a tab label; its seleColor text shows that the browser
        // opened on the style tab.
        val tab = style.screen.findViewById<LinearLayout>(R.id.layoutStyle).getChildAt(0) as TextView
        assertEquals(color(style.screen, R.color.seleColor), tab.currentTextColor)
        tap(style.screen, R.id.jamtrackCate, "Pop")
        tap(style.screen, R.id.jamtrackStyle, "Soft")
        // Tapping a style raises a confirm dialog; answer returns the dialog's message and presses
        // the given button.
        assertEquals("Change ALL Loops In This Song?", answer(YES))
        val styled = style.giveBack()!!
        // The result carries the set, category and style; with Yes, changeLoop is true.
        assertEquals(listOf("Preset", "Pop", "Soft"), listOf("loopSet", "category", "style").map { styled.getStringExtra(it) })
        assertTrue(styled.getBooleanExtra("changeLoop", false))
        // The song's style button then shows the chosen style's name.
        assertEquals("Soft", song.findViewById<Button>(R.id.styleBtn).text.toString())

        // "No" only labels the bar with the section.
        val label = openBrowser(song, R.id.sectionBtn)
        // From sectionBtn, tapping a section is enough to bring the dialog up.
        tap(label.screen, R.id.jamtrackSection, "B")
        assertEquals("Change ALL Loops In This Section?", answer(NO))
        val labelled = label.giveBack()!!
        assertEquals("B", labelled.getStringExtra("section"))
        assertFalse(labelled.getBooleanExtra("changeLoop", true))
        // With No, the song's sectionList gets B on its first bar while loopList stays empty.
        assertEquals("B", song.sectionList.firstEntry()!!.value)
        assertTrue(song.loopList.isEmpty())

        // "Yes" also puts a loop of that section on the bar.
        val change = openBrowser(song, R.id.sectionBtn)
        tap(change.screen, R.id.jamtrackSection, "B")
        answer(YES)
        assertTrue(change.giveBack()!!.getBooleanExtra("changeLoop", false))
        // With Yes, the loop put on the bar is Bee, the only seeded loop in section B under Pop
        // and Soft; Four is in A.
        assertEquals("Bee", JSONObject(song.loopList.firstEntry()!!.value).getJSONObject("loopInfors").getString("loopName"))
    }

    @Test
    fun checkAllAndDeleteUserLoopsWhilePresetsStayReadOnly() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"), loopJson("Funk", "Groove", "A", "Yours"),
            loopJson("Funk", "Groove", "B", "Other"))
        val loop = openBrowser(seq, R.id.open_db).screen
        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        browse(loop, "Funk", "Groove", "A")

        val checkAll = loop.findViewById<CheckBox>(R.id.checkAll)
        // Checking checkAll checks every row of the shown loop list.
        checkAll.isChecked = true
        assertTrue(listOf("Mine", "Yours").all { loopRow(loop, it).findViewById<CheckBox>(R.id.checkBox).isChecked })
        loop.findViewById<View>(R.id.deleteBtn).performClick()
        assertEquals("Delete?", answer(YES))
        assertEquals("Deleted.", toast())
        // After deleting, the loop column is empty and checkAll is cleared rather than carried
        // over.
        assertEquals(listOf<String>(), rows(loop, R.id.jamLoopList))
        assertFalse(checkAll.isChecked)
        // Only the section B loop is left in the stored rows, each of which is read as JSON text.
        assertEquals(listOf("Other"), userRows(loop).map { JSONObject(it).getJSONObject("loopInfors").getString("loopName") })

        loop.findViewById<Button>(R.id.loopPresetBtn).performClick()
        browse(loop, "Pop", "Ballad", "A")
        check(loop, "Whole Chords")
        loop.findViewById<View>(R.id.deleteBtn).performClick()
        answer(YES)
        // Preset rows are never deleted: the same confirm flow ends in a read-only toast and the
        // row remains.
        assertEquals("Preset Read Only", toast())
        assertEquals(listOf("Whole Chords"), rows(loop, R.id.jamLoopList))
    }

    @Test
    fun aLongListKeepsEachRowsHighlightAndCheckWhenScrolledAndDeletesAllChecked() {
        val seq = AppHost.start()
        // Thirty loops L00 to L29 sit in category A0, and thirty more categories C00 to C29 each
        // hold one loop, so both the category column and the loop list are long enough to scroll.
        LoopScreens.putUserLoops(seq, *(0..29).map { loopJson("A0", "Groove", "A", "L%02d".format(it)) }.toTypedArray(),
            *(0..29).map { loopJson("C%02d".format(it), "Groove", "A", "Other") }.toTypedArray())
        val loop = openBrowser(seq, R.id.open_db).screen
        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        browse(loop, "A0", "Groove", "A")
        // Scrolls a list by dy pixels and returns the child views attached afterwards; 100000
        // overshoots to the end and -100000 back to the top.
        fun scroll(list: Int, dy: Int): List<View> = loop.findViewById<RecyclerView>(list).let { rv ->
            rv.scrollBy(0, dy)
            (0 until rv.childCount).map { rv.getChildAt(it) }
        }
        // Rows scrolled in on a recycled view show their own highlight and check, not the old row's.
        assertTrue(scroll(R.id.jamtrackCate, 100000).none { it.background != null })
        check(loop, "L00")
        val checks = { rows: List<View> -> rows.filter { it.findViewById<CheckBox>(R.id.checkBox).isChecked } }
        // At the end of the loop list L00 is scrolled off, so a recycled view must not show its
        // check.
        assertEquals(listOf<View>(), checks(scroll(R.id.jamLoopList, 100000)))
        assertEquals(listOf("L00"), checks(scroll(R.id.jamLoopList, -100000)).map { it.findViewById<TextView>(R.id.dataName).text.toString() })
        // Edit reads the checked loop while its row is scrolled off.
        scroll(R.id.jamLoopList, 100000)
        loop.findViewById<View>(R.id.editLoopInforBtn).performClick()
        // The edit panel is filled from L00 even though no attached view holds that row.
        assertEquals("L00", loop.findViewById<AutoCompleteTextView>(R.id.loopNameEt).text.toString())
        loop.findViewById<View>(R.id.editLoopInforBtn).performClick()

        // Check all takes the rows off screen too.
        loop.findViewById<CheckBox>(R.id.checkAll).isChecked = true
        loop.findViewById<View>(R.id.deleteBtn).performClick()
        answer(YES)
        // Sixty rows minus the thirty A0 loops leaves thirty, and none of them belong to A0.
        assertEquals(30, userRows(loop).size)
        assertTrue(userRows(loop).none { JSONObject(it).getJSONObject("loopInfors").getString("category") == "A0" })
    }

    @Test
    fun editUserLoopInfoInTheCategoryPanelKeepsThePattern() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"), loopJson("Funk", "Groove", "A", "Yours"))
        val loop = openBrowser(seq, R.id.open_db).screen
        val panel = loop.findViewById<View>(R.id.loopCateView)
        val edit = loop.findViewById<View>(R.id.editLoopInforBtn)
        val fields = listOf(R.id.loopCateEt, R.id.loopStyleEt, R.id.loopSectionEt, R.id.loopNameEt)
            .map { loop.findViewById<AutoCompleteTextView>(it) }

        edit.performClick()
        // Editing is refused while presets are shown: there is a read-only toast and the panel
        // stays GONE.
        assertEquals("Preset Read Only", toast())
        assertEquals(View.GONE, panel.visibility)

        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        browse(loop, "Funk", "Groove", "A")
        check(loop, "Yours")
        edit.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // The four fields start with the checked loop's category, style, section and name.
        assertEquals(listOf("Funk", "Groove", "A", "Yours"), fields.map { it.text.toString() })
        // A suggestion picked from the filtered list is the one taken.
        LoopScreens.pickSuggestion(loop, R.id.loopCateEt, R.id.dropCate, "Ro", "Rock")
        assertEquals("Rock", fields[0].text.toString())
        // "Slap " has a trailing space, and the saved style is "Slap", so the entry is trimmed
        // before saving.
        listOf("Slap ", "B", "Renamed").zip(fields.drop(1)).forEach { (text, field) -> field.setText(text) }
        loop.findViewById<Button>(R.id.cateInputDone).performClick()

        assertEquals(View.GONE, panel.visibility)
        assertEquals("Renamed is Saved.", toast())
        // Index 1 is the row that held Yours, the second loop put in, now rewritten in place.
        val rewritten = JSONObject(userRows(loop)[1])
        val infor = rewritten.getJSONObject("loopInfors")
        assertEquals(listOf("Rock", "Slap", "B", "Renamed"),
            listOf("category", "style", "section", "loopName").map { infor.getString(it) })
        // The pattern loopJson builds with empty names is the same JSON, so the edit is shown to
        // have left the pattern untouched.
        assertEquals(JSONObject(loopJson("", "", "", "")).getJSONObject("pattern").toString(),
            rewritten.getJSONObject("pattern").toString())
        // Funk stays because Mine is still in it, and Rock is added; the other columns show the
        // path of the edited loop.
        assertEquals(listOf(listOf("Funk", "Rock"), listOf("Slap"), listOf("B"), listOf("Renamed")), columns(loop))
    }

    @Test
    fun saveTheLoopGroupAskingBeforeOverwriting() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"), loopJson("Funk", "Groove", "A", "Yours"))
        val loop = openBrowser(seq, R.id.open_db).screen
        // The loop database file in the app's data directory; a saved group must equal it byte for
        // byte.
        val db = File("data/data/${loop.packageName}/databases/keyloop.db")

        // Clicks save_db and follows to the name screen that the click started.
        val save = LoopScreens.tapAndFollow<NameActivity>(loop, R.id.save_db)
        assertEquals(IntentCode.SAVE_GROUP.ordinal, save.code)
        // The name screen is given "Default" as its starting name.
        assertEquals("Default", save.intent.getStringExtra("name"))
        typeName(save.screen, "Session")
        // Type "new" means no file of that name existed before.
        assertEquals("new", save.giveBack()!!.getStringExtra("type"))
        // The group file is named after the typed name plus .klg, in Gateway.STORAGE_DIR.
        val file = File(Gateway.STORAGE_DIR, "Session.klg")
        assertTrue(file.readBytes().contentEquals(db.readBytes()))
        assertEquals("Session.klg is saved.", toast())
        assertEquals("Session", loop.findViewById<TextView>(R.id.titleTv).text.toString())
        assertEquals("Session", prefs(loop).getString("groupName", null))

        // The same name again: "Cancle" keeps the name screen open, "Overwrite" saves over the file.
        LoopScreens.putUserLoops(loop, loopJson("Funk", "Groove", "A", "Third"))
        val again = LoopScreens.tapAndFollow<NameActivity>(loop, R.id.save_db)
        typeName(again.screen, "Session")
        assertEquals("The same name exists. Overwrite?", answer(NO))
        // Answering No leaves the name screen open, so the name is typed again there.
        assertFalse(again.screen.isFinishing)
        typeName(again.screen, "Session")
        answer(YES)
        // Type "over" marks a save over an existing file.
        assertEquals("over", again.giveBack()!!.getStringExtra("type"))
        assertTrue(file.readBytes().contentEquals(db.readBytes()))

        // An empty name becomes the date and time.
        val unnamed = LoopScreens.tapAndFollow<NameActivity>(loop, R.id.save_db)
        // A name of blanks counts as empty.
        typeName(unnamed.screen, "  ")
        val name = unnamed.giveBack()!!.getStringExtra("name")!!
        // The generated name is four digits followed by five dash-separated two-digit groups.
        assertTrue(name.matches(Regex("\\d{4}(-\\d\\d){5}")))
        assertTrue(File(Gateway.STORAGE_DIR, "$name.klg").exists())
    }

    @Test
    fun openALoopGroupFileReplacesTheUserLoops() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"), loopJson("Funk", "Groove", "A", "Yours"))
        val group = File(seq.cacheDir, "Friends.klg")
        // Friends.klg is a byte copy of the database taken while it held only Mine and Yours, so
        // opening it must drop Third.
        File("data/data/${seq.packageName}/databases/keyloop.db").copyTo(group)
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Third"))
        val loop = openBrowser(seq, R.id.open_db).screen
        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        browse(loop, "Funk", "Groove", "A")
        assertEquals(listOf("Mine", "Third", "Yours"), rows(loop, R.id.jamLoopList))

        // A file without the group extension is refused.
        val chooser = LoopScreens.openGroup(loop, group.copyTo(File(seq.cacheDir, "Friends.db")))
        // openGroup returns the chooser intent; the intent it wraps asks for ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertTrue(toast()!!.startsWith("!Not a correct file type."))
        // The refused .db copy leaves the user loops as they were.
        assertEquals(listOf("Mine", "Third", "Yours"), rows(loop, R.id.jamLoopList))

        // A provider's document URI names the file only through its display name.
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/msf:7")
        // The stream and the one-row cursor are registered on Robolectric's shadow content
        // resolver for that URI.
        shadowOf(loop.contentResolver).registerInputStream(doc, group.inputStream())
        shadowOf(loop.contentResolver).setCursor(doc, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("Friends.klg"))) })
        LoopScreens.openGroup(loop, group, doc)
        assertEquals("Friends.klg is opened.", toast())
        assertEquals(listOf("Mine", "Yours"), rows(loop, R.id.jamLoopList))
        // The title and groupName are set to the display name without its .klg extension.
        assertEquals("Friends", loop.findViewById<TextView>(R.id.titleTv).text.toString())
        assertEquals("Friends", prefs(loop).getString("groupName", null))
    }

    @Test
    fun renameAndResetTheLoopGroup() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"), loopJson("Funk", "Groove", "A", "Yours"))
        val loop = openBrowser(seq, R.id.open_db).screen
        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        val title = loop.findViewById<TextView>(R.id.titleTv)

        val rename = LoopScreens.tapAndFollow<NameActivity>(loop, R.id.titleTv)
        // The rename screen is told apart by its action, set to the IntentCode name rather than a
        // request code.
        assertEquals(IntentCode.CHANGE_GROUP_NAME.name, rename.intent.action)
        typeName(rename.screen, "Live")
        rename.giveBack()
        assertEquals("Live", title.text.toString())
        assertEquals("Live", prefs(loop).getString("groupName", null))

        loop.findViewById<View>(R.id.refresh).performClick()
        // After a Yes to reset, the title falls back to Default, all four columns are emptied and
        // no user rows remain.
        assertEquals("Reset All?", answer(YES))
        assertEquals("Default", title.text.toString())
        assertEquals(listOf(listOf<String>(), listOf(), listOf(), listOf()), columns(loop))
        assertEquals(listOf<String>(), userRows(loop))

        // The reset group is what the browser shows when it opens again.
        loop.onBackPressed()
        val again = openBrowser(seq, R.id.open_db).screen
        assertEquals("Default", again.findViewById<TextView>(R.id.titleTv).text.toString())
        // The reset is kept: a new browser opens on Default with an empty category column.
        assertEquals(listOf<String>(), rows(again, R.id.jamtrackCate))
    }

    @Test
    fun theEditorSavesIntoTheGroupTheBrowserLeft() {
        val seq = AppHost.start()
        // Reads the loop names from the stored user rows at the moment it is called.
        val names = { userRows(seq).map { JSONObject(it).getJSONObject("loopInfors").getString("loopName") } }
        // Pauses the host while the browser is in front and resumes it after the result is taken,
        // as when one activity covers another; the asserts below expect the host's next save to
        // land in whatever group the browser left.
        fun browseAndBack(action: (LoopActivity) -> Unit) {
            val loop = openBrowser(seq, R.id.open_db)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(seq)
            action(loop.screen)
            loop.screen.onBackPressed()
            loop.giveBack()
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(seq)
        }
        LoopScreens.saveUserLoop(seq, "Blues", "Shuffle", "A", "Old One")
        // A snapshot of the group holding only Old One, opened again later.
        val group = File("data/data/${seq.packageName}/databases/keyloop.db").copyTo(File(seq.cacheDir, "Old.klg"))

        browseAndBack { it.findViewById<View>(R.id.refresh).performClick(); answer(YES) }
        LoopScreens.saveUserLoop(seq, "Blues", "Shuffle", "A", "New One")
        // After the reset, only the newly saved loop is stored.
        assertEquals(listOf("New One"), names())

        browseAndBack { LoopScreens.openGroup(it, group) }
        LoopScreens.saveUserLoop(seq, "Blues", "Shuffle", "A", "Third")
        // Opening the snapshot and saving adds Third beside Old One; New One is gone.
        assertEquals(listOf("Old One", "Third"), names())
    }

    @Test
    fun backHidesTheCategoryPanelFirstThenCloses() {
        val seq = AppHost.start()
        LoopScreens.putUserLoops(seq, loopJson("Funk", "Groove", "A", "Mine"))
        val loop = openBrowser(seq, R.id.open_db).screen
        loop.findViewById<Button>(R.id.loopUsersetBtn).performClick()
        browse(loop, "Funk", "Groove", "A")
        check(loop, "Mine")
        loop.findViewById<View>(R.id.editLoopInforBtn).performClick()
        val panel = loop.findViewById<View>(R.id.loopCateView)
        assertEquals(View.VISIBLE, panel.visibility)

        loop.onBackPressed()
        // The first back only hides the panel and leaves the screen open.
        assertEquals(View.GONE, panel.visibility)
        assertFalse(loop.isFinishing)
        loop.onBackPressed()
        assertTrue(loop.isFinishing)
        // Leaving with back finishes the screen with RESULT_CANCELED, so no pick is returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loop).resultCode)
        // Once the host destroys it, the screen no longer listens for calls.
        assertEquals(2, callListeners(seq))
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(loop)
        assertEquals(1, callListeners(seq))
    }

    /**
     * Uses reflection to call ShadowTelephonyManager's non-public getListenersForFlags with
     * LISTEN_CALL_STATE and counts the listeners it returns; a NoSuchMethodException is thrown if
     * no method of that name and Int parameter exists.
     */
    private fun callListeners(activity: Activity) = (ShadowTelephonyManager::class.java
        .getDeclaredMethod("getListenersForFlags", Int::class.java).apply { isAccessible = true }
        .invoke(shadowOf(activity.getSystemService(TelephonyManager::class.java)), PhoneStateListener.LISTEN_CALL_STATE) as Iterable<*>).count()
}
