/*
 * Drum variant of the song table: on construction it sets the master view to "v_1", uses eight
 * columns and runs the inherited setup steps in order; the context must be a DrumSong.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.content.Context
import com.alnetec.loopmaker.activity.song.SongTable

class DrumTable(context: Context) : SongTable(context) {

    private val activity: DrumSong = context as DrumSong

    init {
        activity.masterView = "v_1"
        columnCount = 8

        setupChordTable()
        changeStyle()
        changeSection()
        changeLoop()
        modifyLoop()
    }
}
