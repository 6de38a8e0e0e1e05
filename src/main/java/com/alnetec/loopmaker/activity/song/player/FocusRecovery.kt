/*
 * Runnable that returns input focus to the chord cell at the table's focused bar, beat and tick,
 * using BarChaser values as view tags inside the chordTable layout. When that exact cell does not
 * exist, it falls back step by step. In "v_8" with a tick of 240 to 479 it first tries the
 * half-beat start at tick 240; otherwise it tries the beat start. Next comes the bar's first beat,
 * and finally bar 1, beat 1, tick 0. That last cell must exist, because it is dereferenced with
 * !!.
 */
package com.alnetec.loopmaker.activity.song.player

import android.widget.EditText
import android.widget.LinearLayout
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.sequencer.chaser.BarChaser

class FocusRecovery(private val activity: SongActivity) : Runnable {
    override fun run() {
        val bar = activity.songTable.focusedChaser.bar
        val beat = activity.songTable.focusedChaser.beat
        val tick = activity.songTable.focusedChaser.tick

        // focused position -> ex) 1.1.0
        val chaser = BarChaser(bar, beat, tick)

        // A fresh BarChaser is used as the search key, so a cell is only found when the tags
        // compare equal by their bar, beat and tick values.
        val chordEdit: EditText? = activity.findViewById<LinearLayout>(R.id.chordTable)
                .findViewWithTag(chaser)
        if (chordEdit != null) {
            chordEdit.requestFocus()
        } else {
            var editText: EditText?

            /* if the target does not exist, find the start of its half beat or beat -> ex) 1.1.240 */
            if (activity.masterView == "v_8" && tick in 240..479) {
                editText = activity.findViewById<LinearLayout>(R.id.chordTable)
                        .findViewWithTag(BarChaser(bar, beat, 240))
            } else {
                editText = activity.findViewById<LinearLayout>(R.id.chordTable)
                        .findViewWithTag(BarChaser(bar, beat, 0))
            }

            if (editText != null) {
                editText.requestFocus()
            } else {
                editText = activity.findViewById<LinearLayout>(R.id.chordTable)
                        .findViewWithTag(BarChaser(bar, 1, 0))
                if (editText != null) {
                    editText.requestFocus()
                } else {
                    editText = activity.findViewById<LinearLayout>(R.id.chordTable)
                            .findViewWithTag(BarChaser(1, 1, 0))
                    // If even 1.1.0 has no cell, the !! throws a NullPointerException.
                    editText!!.requestFocus()
                }
            }
        }
    }
}
