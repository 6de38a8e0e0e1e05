package com.alnetec.loopmaker.song

import android.widget.Button
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.song.SongScreen.loop
import com.alnetec.loopmaker.song.SongScreen.loopMark
import com.alnetec.loopmaker.song.SongScreen.section
import com.alnetec.loopmaker.song.SongScreen.style
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SongLoopsTest {

    @Test
    fun styleSectionAndLoopFromLoopActivityComeIntoTheTable() {
        val song = SongScreen.open()
        // A section with new loops needs a style first.
        section(song, 1, "A", changeLoops = true)
        assertEquals("Select style first.", ShadowToast.getTextOfLatestToast())
        assertTrue(song.sectionList.isEmpty() && song.loopList.isEmpty())

        style(song, "Pop", "Ballad", changeLoops = true)
        assertEquals("Ballad", song.findViewById<Button>(R.id.styleBtn).text)
        assertEquals(listOf("Pop", "Ballad"), listOf(song.songInfor.category, song.songInfor.style))
        section(song, 1, "A", changeLoops = true)
        section(song, 5, "B", changeLoops = true)
        // Without new loops the section is only labelled.
        section(song, 7, "A", changeLoops = false)
        loop(song, 3, "B", "Arpeggio Eighths")

        assertEquals(mapOf("1:1:0" to "A", "5:1:0" to "B", "7:1:0" to "A"), song.sectionList.mapKeys { it.key.toString() })
        assertEquals(listOf("A", "", "", "", "B", "", "A"), (1..7).map { section(song, it) })
        assertEquals(listOf("Whole Chords", "", "Arpeggio Eighths", "", "Arpeggio Eighths", "", ""), (1..7).map { loopMark(song, it) })
    }

    @Test
    fun anotherStyleTakesLoopsFromTheCommonSectionsItHas() {
        val song = SongScreen.open()
        style(song, "Pop", "Ballad", changeLoops = true)
        section(song, 1, "A", changeLoops = true)
        section(song, 3, "B", changeLoops = true)
        // Jazz Swing has only an Intro loop: A and B, their alternatives and the common order's
        // first sections find nothing there, so the common order goes on to Intro.
        style(song, "Jazz", "Swing", changeLoops = true)
        assertEquals(listOf("Comping", "", "Comping"), (1..3).map { loopMark(song, it) })
    }
}
