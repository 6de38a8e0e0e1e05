/*
 * Drives PlayerSong's song table under Robolectric with the SongScreen helpers. It checks how
 * table length, the repeat bar, inserted and deleted bars, rhythm tags and per-bar deletions
 * change the table. Each test opens its own song screen and fills chords, sections and loops by
 * taps. It then edits and compares chordList, sectionList and loopList by bar number, together
 * with repeatBar, tableBar and what the views show. The private helpers only chain clicks and
 * typing, so every step goes through the screen's own listeners and any dialog they raise.
 */
package com.alnetec.loopmaker.song

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.song.SongScreen.answer
import com.alnetec.loopmaker.song.SongScreen.chord
import com.alnetec.loopmaker.song.SongScreen.length
import com.alnetec.loopmaker.song.SongScreen.loop
import com.alnetec.loopmaker.song.SongScreen.quality
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.slot
import com.alnetec.loopmaker.song.SongScreen.slotCount
import com.alnetec.loopmaker.song.SongScreen.style
import com.alnetec.loopmaker.song.SongScreen.tap
import com.alnetec.loopmaker.song.SongScreen.type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongTableEditTest {

    /**
     * Reads each key's bar number as the text before its first colon, so a key whose text starts
     * with 5: gives 5. Results keep the map's key order, and a key whose leading text is not a
     * number throws NumberFormatException.
     */
    private fun bars(map: Map<*, *>) = map.keys.map { it.toString().substringBefore(":").toInt() }

    /**
     * The slot tap comes first because the insert works at the focused bar; Done on the count
     * field is what performs it.
     */
    private fun insert(song: PlayerSong, at: Int, count: Int) {
        tap(slot(song, at))
        song.findViewById<View>(R.id.insertBarBtn).performClick()
        type(song.findViewById(R.id.insertBarEt), count.toString())
    }

    private fun deleteBars(song: PlayerSong, from: Int, to: Int) {
        // Fills the start and end fields before pressing the delete button, then confirms with the
        // positive button of the latest dialog.
        song.findViewById<View>(R.id.deleteBtn).performClick()
        song.findViewById<EditText>(R.id.delStartBarEt).setText(from.toString())
        song.findViewById<EditText>(R.id.delEndBarEt).setText(to.toString())
        song.findViewById<View>(R.id.deleteBarBtn).performClick()
        answer(yes = true)
    }

    private fun deleteAt(song: PlayerSong, bar: Int, choice: Int) {
        // Checking the radio button is itself the deletion: the tests read the lists right after
        // this returns, at the bar the slot tap focused.
        tap(slot(song, bar))
        song.findViewById<View>(R.id.deleteBtn).performClick()
        song.findViewById<RadioButton>(choice).isChecked = true
    }

    @Test
    fun lengthRepeatBarsDeletesAndTagsEditTheTable() {
        val song = SongScreen.open()
        // Major chords on bars 1 to 4, section A on bar 1 with loops left alone, and a loop on bar
        // 3 give one entry of each kind for the bar edits to move.
        for ((bar, root) in listOf(1 to "C", 2 to "D", 3 to "E", 4 to "F")) chord(song, bar, root, "ma")
        section(song, 1, "A", changeLoops = false)
        loop(song, 3, "A", "Whole Chords")

        // Table length typed and picked from the presets.
        song.findViewById<View>(R.id.tableBarView).performClick()
        type(song.findViewById(R.id.tableBarEt), "12")
        // One typed length shows up in three places: tableBar, the number of chord slots and the
        // saved tableBar option.
        assertEquals(listOf(12, 12, 12), listOf(song.tableBar, slotCount(song), song.prefsHandler.optionSetting.getInt("tableBar", 0)))
        length(song, "16")
        assertEquals(listOf(16, 16), listOf(song.tableBar, slotCount(song)))
        // Repeat bar at the focused bar.
        tap(slot(song, 6))
        // confirmLast makes the focused bar 6 the repeat bar on both the screen and songInfor.
        song.findViewById<View>(R.id.confirmLast).performClick()
        assertEquals(listOf(6, 6), listOf(song.repeatBar, song.songInfor.repeatBar))

        // Two bars before bar 2 move every entry from bar 2 on: chords 2, 3, 4 become 4, 5, 6, the
        // loop goes from 3 to 5, the repeat bar from 6 to 8 and the length from 16 to 18, while
        // bar 1 and its section stay.
        insert(song, 2, 2)
        assertEquals(listOf(1, 4, 5, 6), bars(song.chordList))
        assertEquals(listOf(listOf(1), listOf(5), 8, 18), listOf(bars(song.sectionList), bars(song.loopList), song.repeatBar, song.tableBar))
        assertEquals("18", song.findViewById<Button>(R.id.tableBarView).text.toString())
        // Bar 5 now holds the E chord that was typed on bar 3.
        assertEquals("E", slot(song, 5).text.toString())
        // Deleting the two inserted bars undoes the shift: chords 1 to 4, loop on 3, repeat bar 6
        // and length 16.
        deleteBars(song, 2, 3)
        assertEquals(listOf(1, 2, 3, 4), bars(song.chordList))
        assertEquals(listOf(listOf(1), listOf(3), 6, 16), listOf(bars(song.sectionList), bars(song.loopList), song.repeatBar, song.tableBar))
        assertEquals("16", song.findViewById<Button>(R.id.tableBarView).text.toString())

        // Syncopation and delay tags step through their kinds.
        tap(slot(song, 1)); tap(quality(song, "synco")); tap(quality(song, "synco"))
        tap(slot(song, 2)); tap(quality(song, "delay"))
        // Two synco taps leave bar 1 on syn16 and one delay tap leaves bar 2 on del8; higherEntry
        // of the first key gives the chord after bar 1, here bar 2.
        assertEquals(listOf("syn16", "del8"), listOf(song.chordList.firstEntry().value.rhythm, song.chordList.higherEntry(song.chordList.firstKey()).value.rhythm))

        // Deleting the section, the chord, the loop and all at the focused bar.
        deleteAt(song, 1, R.id.delSectionRB)
        deleteAt(song, 2, R.id.delChordRB)
        deleteAt(song, 3, R.id.delLoopRB)
        // Each choice removes one kind at its bar: the section on 1, the chord on 2 and the loop
        // on 3, leaving chords 1, 3 and 4.
        assertEquals(listOf(listOf<Int>(), listOf(1, 3, 4), listOf()), listOf(bars(song.sectionList), bars(song.chordList), bars(song.loopList)))
        // The views clear as well; the slot text is compared after trimming.
        assertEquals(listOf("", "", ""), listOf(SongScreen.section(song, 1), slot(song, 2).text.toString().trim(), SongScreen.loopMark(song, 3)))
        deleteAt(song, 4, R.id.delAllRB)
        // Delete all at bar 4 drops its chord, and the delete pop is hidden afterwards.
        assertEquals(listOf(1, 3), bars(song.chordList))
        assertEquals(View.GONE, song.findViewById<View>(R.id.deletePop).visibility)

        // The table cannot end before the repeat bar.
        song.findViewById<View>(R.id.tableBarView).performClick()
        // A length of 2 is raised to the repeat bar, so the table keeps 6 bars and 6 slots.
        type(song.findViewById(R.id.tableBarEt), "2")
        assertEquals(listOf(6, 6), listOf(song.tableBar, slotCount(song)))
    }

    @Test
    fun deletingAndInsertingBarsMovesEachEntryOnce() {
        val song = SongScreen.open()
        // The Ballad style with loops changed, then sections A on bar 3 and B on bar 8, leave both
        // a section and a loop on bars 3 and 8.
        style(song, "Pop", "Ballad", changeLoops = true)
        section(song, 3, "A", changeLoops = true)
        section(song, 8, "B", changeLoops = true)
        // Deleting bars before a section moves the section and its loop together.
        deleteBars(song, 4, 5)
        // Bars 4 and 5 lie between the sections, so bar 8 moves back two to 6 together with its
        // loop, and bar 3 stays.
        assertEquals(listOf(listOf(3, 6), listOf(3, 6)), listOf(bars(song.sectionList), bars(song.loopList)))
        // Inserting at the bar just typed moves everything from there two bars, once.
        chord(song, 5, "C", "ma")
        chord(song, 6, "D", "ma")
        // Bar 4 is typed last, after bars 5 and 6, so the focus is on bar 4 when the insert
        // starts.
        chord(song, 4, "E", "ma")
        insert(song, 4, 2)
        // Each entry moves by two exactly once: chords 4, 5, 6 end on 6, 7, 8, the section and its
        // loop on 8, and bar 3 stays.
        assertEquals(listOf(6, 7, 8), bars(song.chordList))
        assertEquals(listOf(listOf(3, 8), listOf(3, 8)), listOf(bars(song.sectionList), bars(song.loopList)))
    }

    @Test
    fun barViewDeletesEveryBeatAndAShorterTableKeepsLaterSections() {
        val song = SongScreen.open()
        // With v_4 checked, the slot of beat 4 in bar 1 can be found by its tag, so C goes on beat
        // 1 and G on beat 4.
        song.findViewById<RadioButton>(R.id.v_4).isChecked = true
        chord(song, 1, "C", "ma")
        chord(song, 1, "G", "ma", beat = 4)
        song.findViewById<RadioButton>(R.id.v_1).isChecked = true
        // After v_1, bar 1's single slot shows both chords, and deleting the chord there removes
        // both entries.
        assertEquals("C G", slot(song, 1).text.toString())
        deleteAt(song, 1, R.id.delChordRB)
        assertEquals(listOf<Int>(), bars(song.chordList))

        section(song, 6, "B", changeLoops = false)
        song.findViewById<View>(R.id.tableBarView).performClick()
        type(song.findViewById(R.id.tableBarEt), "4")
        // Shortening to 4 bars cuts the slots, yet section B stays on bar 6 in sectionList.
        assertEquals(listOf(4, 4), listOf(song.tableBar, slotCount(song)))
        assertEquals(listOf(6), bars(song.sectionList))
    }

    @Test
    fun barsPastTheRepeatBarLeaveItAndEmptyFieldsOrNextChangeNothing() {
        val song = SongScreen.open()
        // A 16-bar table with bar 8 as the repeat bar.
        length(song, "16")
        tap(slot(song, 8))
        song.findViewById<View>(R.id.confirmLast).performClick()
        // Bars after the repeat bar go without moving it.
        deleteBars(song, 10, 12)
        // Bars 10 to 12 lie after bar 8: the length drops by three to 13 and the repeat bar stays.
        assertEquals(listOf(8, 13), listOf(song.repeatBar, song.tableBar))
        // Across the repeat bar, it moves back by the bars deleted up to it.
        deleteBars(song, 7, 9)
        // Bars 7 to 9 include 7 and 8 up to the repeat bar, so it goes from 8 to 6 and the length
        // from 13 to 10.
        assertEquals(listOf(6, 10), listOf(song.repeatBar, song.tableBar))

        // Delete with its fields empty, and Next instead of Done on the insert field.
        song.findViewById<View>(R.id.deleteBtn).performClick()
        // Delete with both fields empty, and Next instead of Done on the insert field, must leave
        // repeat bar 6 and length 10 as they were.
        song.findViewById<View>(R.id.deleteBarBtn).performClick()
        song.findViewById<EditText>(R.id.insertBarEt).setText("2")
        song.findViewById<EditText>(R.id.insertBarEt).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals(listOf(6, 10), listOf(song.repeatBar, song.tableBar))
    }
}
