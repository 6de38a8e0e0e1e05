/*
 * Sets up the bass note panel of the player song screen. It sizes the panel to a sixth of the
 * screen width and the full height, attaches touch handlers to the note buttons, and gives the R
 * button a flat/sharp spelling toggle. Each note press stores the pressed note and its number in
 * the activity. It then updates or inputs the chord depending on slash-chord mode, whether the
 * current cell is filled and whether the sequencer is running. Guide sounds play only while
 * stopped: they start on press and stop on release or cancel. stopKey tracks whether the chord
 * guide path was taken. At startup, rotateNoteSpell(false) applies the saved spelling without
 * toggling it.
 */
package com.alnetec.loopmaker.activity.song.player

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R

class PlayerBass(private val activity: PlayerSong) {

    /**
     * Set when a press went through the chord path, so that the matching release or cancel also
     * stops the key guide; it is cleared there again.
     */
    internal var stopKey: Boolean = false

    init {
        setSize()
        setButtonListeners()
        rotateNoteSpell(false)
    }

    private fun setSize() {
        activity.findViewById<View>(R.id.bassLayout).layoutParams.width = Gateway.WIDTH / 6
        activity.findViewById<View>(R.id.bassLayout).layoutParams.height = Gateway.HEIGHT
    }

    /**
     * Walks two levels: each child row of bassLayout, then each Button in that row. Buttons
     * labelled "Input" or "Panic" are skipped, "R" toggles the spelling, and every other button is
     * treated as a note. The labels are compared before rotateNoteSpell relabels anything.
     */
    private fun setButtonListeners() {
        val bassBox = activity.findViewById<LinearLayout>(R.id.bassLayout)
        var i = 0
        val rowCount = bassBox.childCount
        while (i < rowCount) {
            val row = activity.findViewById<LinearLayout>(R.id.bassLayout).getChildAt(i)

            if (row is LinearLayout) {
                var j = 0
                val cellCount = row.childCount
                while (j < cellCount) {
                    val b = row.getChildAt(j)
                    if (b is Button) {
                        if (b.text != "Input") {
                            if (b.text != "Panic") {
                                if (b.text == "R") {
                                    b.setOnClickListener { rotateNoteSpell(true) }
                                } else {
                                    b.setOnTouchListener { v, event ->
                                        activity.bassNote = (v as Button).text.toString()
                                        activity.bassNum = activity.noteHandler.bassToNum(activity.bassNote, activity.oldBassNum)
                                        if (event.action == MotionEvent.ACTION_DOWN) {
                                            if (!activity.isRunning) {
                                                // Stopped, normal chord: a filled cell gets its root
                                                // replaced, and the bass guide sounds, plus the key
                                                // guide under Simu. An empty cell only previews the
                                                // bass note, leaving stopKey false.
                                                if (!activity.slashChord) {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Root)
                                                        activity.guidePlay.playGuideBass()
                                                        if (activity.bassChordInput == InputSound.Simu) {
                                                            activity.guidePlay.playGuideKey()
                                                        }
                                                        stopKey = true
                                                        activity.changeChordView()
                                                    } else {
                                                        activity.guidePlay.playGuideBass()
                                                    }
                                                } else {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Bass)
                                                    } else {
                                                        activity.inputChord()
                                                    }
                                                    activity.guidePlay.playGuideBass()
                                                    if (activity.bassChordInput == InputSound.Simu) {
                                                        activity.guidePlay.playGuideKey()
                                                    }
                                                    stopKey = true
                                                    activity.changeChordView()
                                                }
                                            } else {
                                                // While running, no guide sounds play and
                                                // changeChordView is not called; only the chord data
                                                // changes.
                                                if (!activity.slashChord) {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Root)
                                                    }
                                                } else {
                                                    if (activity.checkFilled()) {
                                                        activity.updateChord(Update.Bass)
                                                    } else {
                                                        activity.inputChord()
                                                    }
                                                }
                                            }
                                        }
                                        // Cancel and up are handled identically, so a touch that
                                        // slides off the button still silences the guides.
                                        if (event.action == MotionEvent.ACTION_CANCEL) {
                                            if (!activity.isRunning) {
                                                activity.guidePlay.stopGuideBass()
                                                if (stopKey) {
                                                    if (activity.bassChordInput == InputSound.Simu) {
                                                        activity.guidePlay.stopGuideKey()
                                                    }
                                                    stopKey = false
                                                }
                                            }
                                        }
                                        if (event.action == MotionEvent.ACTION_UP) {
                                            if (!activity.isRunning) {
                                                activity.guidePlay.stopGuideBass()
                                                if (stopKey) {
                                                    if (activity.bassChordInput == InputSound.Simu) {
                                                        activity.guidePlay.stopGuideKey()
                                                    }
                                                    stopKey = false
                                                }
                                            }
                                        }
                                        // Returning false leaves the event unconsumed, so the
                                        // button's own touch handling still runs.
                                        false
                                    }
                                }
                            }
                        }
                    }
                    j++
                }
            }
            i++
        }
    }

    @SuppressLint("SetTextI18n")
    private fun rotateNoteSpell(rotate: Boolean) {
        if (rotate) {
            activity.noteFlag = if (activity.noteFlag == "flat") "sharp" else "flat"
        }

        if (activity.noteFlag == "sharp") {
            activity.findViewById<Button>(R.id.Db).text = "C#"
            activity.findViewById<Button>(R.id.Eb).text = "D#"
            activity.findViewById<Button>(R.id.Gb).text = "F#"
            activity.findViewById<Button>(R.id.Ab).text = "G#"
            activity.findViewById<Button>(R.id.Bb).text = "A#"
        } else if (activity.noteFlag == "flat") {
            activity.findViewById<Button>(R.id.Db).text = "Db"
            activity.findViewById<Button>(R.id.Eb).text = "Eb"
            activity.findViewById<Button>(R.id.Gb).text = "Gb"
            activity.findViewById<Button>(R.id.Ab).text = "Ab"
            activity.findViewById<Button>(R.id.Bb).text = "Bb"
        }
        // The flag is saved on every call, including the startup call that does not toggle.
        activity.prefsHandler.optionEditor.putString("note_flag", activity.noteFlag)
        activity.prefsHandler.optionEditor.apply()
    }
}
