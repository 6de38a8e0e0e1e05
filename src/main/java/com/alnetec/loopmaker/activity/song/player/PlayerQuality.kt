/*
 * Builds the rows of chord-quality buttons for a PlayerSong screen and turns touches on them into
 * chord input. Each button carries its raw quality key as its tag, and one shared touch listener
 * copies that tag into activity.quality before acting. A key-down either runs a special action or
 * updates or enters a chord, sounding guide notes only while the sequencer is stopped; release or
 * cancel stops them, with the stopBass field carrying state from the down event to that later
 * event.
 */
package com.alnetec.loopmaker.activity.song.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.midi.RhinoUtil

class PlayerQuality(
    private val activity: PlayerSong
) {

    private val qualityText = 18.0f
    private var stopBass = false

    private val chordListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Every event, not only key-down, copies the bass note and number into the root fields
            // and sets quality from the touched button's tag.
            activity.rootNote = activity.bassNote
            activity.rootNum = activity.bassNum
            activity.quality = v.tag as String
            if (event.action == MotionEvent.ACTION_DOWN) {
                when (activity.quality) {
                    "accent" -> {
                        activity.inputAccent()
                    }
                    "rest" -> {
                        activity.inputChord()
                        activity.changeChordView()
                    }
                    "delay" -> {
                        activity.inputSyncoTag(false)
                    }
                    "slash" -> {
                        activity.slashChord = true
                    }
                    "synco" -> {
                        activity.inputSyncoTag(true)
                    }
                    else -> {
                        // When stopped, a filled slot is updated and sounds the guide key, plus
                        // the guide bass in Simu mode, and stopBass is set; an empty slot gets a
                        // new chord with only the guide key. While running, the chord changes
                        // silently and the chord view is not refreshed here.
                        if (!activity.isRunning) {
                            if (activity.checkFilled()) {
                                activity.updateChord(Update.Quality)
                                if (activity.bassChordInput == InputSound.Simu) {
                                    activity.guidePlay.playGuideBass()
                                }
                                activity.guidePlay.playGuideKey()
                                stopBass = true
                            } else {
                                activity.inputChord()
                                activity.guidePlay.playGuideKey()
                            }
                            activity.changeChordView()
                        } else {
                            if (activity.checkFilled()) {
                                activity.updateChord(Update.Quality)
                            } else {
                                activity.inputChord()
                            }
                        }
                    }
                }
            }
            // Cancel and up are handled alike: a held slash is released, and when stopped the
            // guide key stops, while the guide bass stops only if stopBass was set and the mode is
            // Simu; stopBass is cleared in either mode.
            if (event.action == MotionEvent.ACTION_CANCEL) {
                if (activity.quality == "slash") {
                    activity.slashChord = false
                }
                if (!activity.isRunning) {
                    activity.guidePlay.stopGuideKey()
                    if (stopBass) {
                        if (activity.bassChordInput == InputSound.Simu) {
                            activity.guidePlay.stopGuideBass()
                        }
                        stopBass = false
                    }
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (activity.quality == "slash") {
                    activity.slashChord = false
                }
                if (!activity.isRunning) {
                    activity.guidePlay.stopGuideKey()
                    if (stopBass) {
                        if (activity.bassChordInput == InputSound.Simu) {
                            activity.guidePlay.stopGuideBass()
                        }
                        stopBass = false
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the Button's own touch handling also
            // runs.
            return false
        }
    }

    init {
        // chordDisplay must run before the accent lookup below, since it creates the tagged
        // buttons.
        setSize()
        chordDisplay()
        // These app variants have no accent button
        when (Config.APP_NAME) {
            "guitarloopmaker", "bassloopmaker", "keyboardloopmaker" -> {
                // The lookup assumes the view tagged "accent" is a Button, as chordDisplay creates
                // it.
                val accentBtn: Button =
                    activity.findViewById<LinearLayout>(R.id.qualityLayout)
                        .findViewWithTag<Button>("accent")
                accentBtn.visibility = View.GONE
            }
        }
    }

    /**
     * Clears and rebuilds the whole grid, adding one right-aligned row per row returned by
     * noteHandler.chordDisplay().
     */
    @SuppressLint("ClickableViewAccessibility")
    fun chordDisplay() {
        var btnRow: LinearLayout
        var qualityBtn: Button
        var qualityTxt: String?
        activity.findViewById<LinearLayout>(R.id.qualityLayout).removeAllViews()
        val prefsSetting = activity.getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
        for (chordRow in activity.noteHandler.chordDisplay()) {
            btnRow = LinearLayout(activity)
            btnRow.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            activity.findViewById<LinearLayout>(R.id.qualityLayout).addView(btnRow)
            for (qualityKey in chordRow) {
                qualityBtn = Button(activity)
                qualityBtn.setBackgroundResource(R.drawable.btn_quality)
                qualityBtn.textSize = qualityText
                qualityBtn.isAllCaps = false
                qualityBtn.setTextColor(Color.BLACK)
                qualityBtn.typeface = Typeface.DEFAULT_BOLD
                btnRow.addView(qualityBtn)
                // The size is set after addView because a Button made in code has no layout params
                // until its parent supplies them.
                qualityBtn.layoutParams.width = Gateway.WIDTH / 12
                qualityBtn.layoutParams.height = Gateway.HEIGHT / 7
                qualityTxt = qualityKey
                qualityBtn.tag = qualityTxt
                // The tag keeps the raw key while the label uses the display string, parsed as
                // HTML; an empty display string is shown as "M".
                qualityTxt = activity.noteHandler.qualityString(qualityTxt)
                if (qualityTxt.isEmpty()) {
                    qualityTxt = "M"
                }
                qualityBtn.text = RhinoUtil.fromHtml(qualityTxt)
                // A quality is shown only if its key is true in the "chordSetting" preferences, so
                // unset keys stay hidden.
                if (prefsSetting.getBoolean(qualityKey, false)) {
                    qualityBtn.visibility = View.VISIBLE
                } else {
                    qualityBtn.visibility = View.GONE
                }
                qualityBtn.setOnTouchListener(chordListener)
            }
        }
        val btnScroll = activity.findViewById<HorizontalScrollView>(R.id.btnScroll)
        // Posting the scroll lets it run after the new buttons are laid out.
        btnScroll.post(object : Runnable {
            override fun run() {
                activity.findViewById<HorizontalScrollView>(R.id.btnScroll).fullScroll(View.FOCUS_RIGHT)
            }
        })
    }

    private fun setSize() {
        // The chord area takes half the screen width and the full height, for example 540 by 1920
        // on a 1080 by 1920 screen.
        activity.findViewById<LinearLayout>(R.id.chordLayout).layoutParams.width = Gateway.WIDTH / 2
        activity.findViewById<LinearLayout>(R.id.chordLayout).layoutParams.height = Gateway.HEIGHT
    }
}
