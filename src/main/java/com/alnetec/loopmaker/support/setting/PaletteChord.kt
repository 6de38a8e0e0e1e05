/*
 * Shows every chord quality as a toggle button and keeps each quality's on/off flag in the
 * "chordSetting" preferences, keyed by the chord tag. setButtons builds the rows from NoteHandler
 * and colours each button from its stored flag. setDefault copies the current flags into the
 * "userChord" snapshot, and callDefault writes that snapshot back and rebuilds the buttons.
 * onCreate must open both preference files before setButtons runs, because the buttons read
 * chordSetting as they are built.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.note.NoteHandler

class PaletteChord : Setting() {
    internal lateinit var quality: LinearLayout
    /**
     * Text colours reflect the stored flag: seleColor for a selected quality, unSeleColor for an
     * unselected one.
     */
    private val seleColor = Color.parseColor("#ce0606")
    private val unSeleColor = Color.parseColor("#707070")
    private val qualityText = 16f
    private lateinit var noteHandler: NoteHandler
    private lateinit var chordSetting: SharedPreferences
    private lateinit var chordEditor: SharedPreferences.Editor
    private lateinit var btnScroll: HorizontalScrollView

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.palette_chord)

        noteHandler = NoteHandler()
        quality = findViewById(R.id.qualityLayout)
        btnScroll = findViewById(R.id.btnScroll)

        chordSetting = getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
        // The editor is created once and reused for every toggle, and each change is written
        // asynchronously with apply.
        chordEditor = chordSetting.edit()
        userSetting = getSharedPreferences("userChord", Context.MODE_PRIVATE)
        userEditor = userSetting.edit()

        setButtons()

        // These apps have no accent chord quality
        when(Config.APP_NAME){
            "guitarloopmaker" -> quality.findViewWithTag<Button>("accent").visibility = View.GONE
            "bassloopmaker" -> quality.findViewWithTag<Button>("accent").visibility = View.GONE
            "keyboardloopmaker" -> quality.findViewWithTag<Button>("accent").visibility = View.GONE
        }

        setNCall()
    }

    override fun setButtons(){
        // Rows are cleared first, so a rebuild from callDefault replaces the buttons instead of
        // adding to them.
        quality.removeAllViews()
        // Each inner list becomes one right-aligned row, and each chord string serves as both the
        // button tag and the preference key.
        for (chordRow in noteHandler.chordDisplay()) {
            val qualityRow = LinearLayout(this)
            qualityRow.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            quality.addView(qualityRow)
            for (chord in chordRow) {
                val btnQuality = Button(this)
                btnQuality.setBackgroundResource(R.drawable.btn_quality)
                btnQuality.textSize = qualityText
                btnQuality.isAllCaps = false
                btnQuality.setTextColor(Color.BLACK)
                btnQuality.typeface = Typeface.DEFAULT_BOLD
                qualityRow.addView(btnQuality)
                val param = btnQuality.layoutParams
                // Buttons are square, one sixth of Gateway.HEIGHT on each side; a HEIGHT of 1200
                // gives 200 by 200 px.
                param.height = Gateway.HEIGHT / 6
                param.width = Gateway.HEIGHT / 6
                btnQuality.layoutParams = param

                btnQuality.tag = chord
                val qualityString = noteHandler.qualityString(chord)
                // An empty quality string is shown as "M".
                btnQuality.text = RhinoUtil.fromHtml(if (qualityString.isNotEmpty()) qualityString else "M")

                // A key that has never been saved reads as false, so the quality shows as
                // unselected.
                if (chordSetting.getBoolean(chord, false)) {
                    btnQuality.setTextColor(seleColor)
                } else {
                    btnQuality.setTextColor(unSeleColor)
                }

                btnQuality.setOnClickListener { v ->
                    val btn = v as Button
                    val key = btn.tag as String
                    // The toggle decides from the stored flag, not the text colour, so the saved
                    // value is what gets inverted.
                    if (chordSetting.getBoolean(key, false)) {
                        chordEditor.putBoolean(key, false).apply()
                        btn.setTextColor(unSeleColor)
                    } else {
                        chordEditor.putBoolean(key, true).apply()
                        btn.setTextColor(seleColor)
                    }
                }
            }
        }

        val btnScroll = findViewById<HorizontalScrollView>(R.id.btnScroll)
        // Posting delays the scroll until after layout, when the row widths are known; the view
        // then ends up at the right edge.
        btnScroll.post {
            btnScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT)
        }
    }

    override fun setDefault(){
        // Only keys present in chordSetting are written, and any value that is not a Boolean is
        // stored as false.
        for ((key, value) in chordSetting.all){
            userEditor.putBoolean(key, value as? Boolean ?: false)
        }
        userEditor.apply()
    }

    override fun callDefault(){
        // A saved snapshot replaces every flag, so a quality it does not hold reads as unselected.
        if (userSetting.all.isNotEmpty()) chordEditor.clear()
        // If the snapshot is empty, nothing is cleared or written, so the current flags stay as
        // they are.
        for ((key, value) in userSetting.all){
            chordEditor.putBoolean(key, value as? Boolean ?: false)
        }
        chordEditor.apply()
        // The buttons are rebuilt so their colours match the restored flags.
        setButtons()
    }
}
