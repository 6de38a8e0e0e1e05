/*
 * Starts the app from its launcher through AppHost and checks that it lands on PlayerSequence with
 * its soundfont, demo database and storage folder in place and the synth engine created and
 * loaded.
 */
package com.alnetec.loopmaker

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startReachesTheLoopEditorWithItsFilesAndSynth() {
        // The mark is taken before the start, so synthSince returns only the calls the start
        // itself made.
        val mark = AppHost.synthMark()
        val screen = AppHost.start()

        assertTrue(screen is PlayerSequence)
        assertTrue(File(screen.filesDir, "FluidR3_Keyboard.sf2").exists())
        // AppHost links this path under the working directory to the app's data folder, so the
        // relative path reaches the database the app placed there.
        assertTrue(File("data/data/${screen.packageName}/databases/demos_keyloop.db").exists())
        assertTrue(Gateway.STORAGE_DIR.isDirectory)
        assertEquals("KeyboardLoopMaker", Gateway.STORAGE_DIR.name)
        val calls = AppHost.synthSince(mark)
        assertTrue(calls.contains("createEngine"))
        assertTrue(calls.any { it.startsWith("initiate ") && it.endsWith("FluidR3_Keyboard.sf2") })
        // The grid: the degree names and the note input side by side in mainLayout.
        val main = screen.findViewById<LinearLayout>(R.id.mainLayout)
        assertEquals(2, main.childCount)
        assertTrue(main.getChildAt(1) is HorizontalScrollView)
    }
}
