/*
 * Sets up the player's bottom control panel on a PlayerSong screen: it sizes the panel buttons
 * from the screen size, shifts every chord by a half step from the transpose buttons, restores and
 * saves the input sound mode through a radio group, and makes the panic button stop all table
 * playback. All setup runs once in the constructor against views that must already exist in the
 * activity's layout, after which only the attached listeners act.
 */
package com.alnetec.loopmaker.activity.song.player

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongControl
import com.alnetec.sequencer.Sequencer

class PlayerControl(
    context: Context
) : SongControl(context) {

    /**
     * Constructing this control from any Context that is not a PlayerSong throws
     * ClassCastException.
     */
    private val activity: PlayerSong = context as PlayerSong

    init {
        setSize()
        transpose()
        inputType()
        panic()
    }

    private fun setSize() {
        // Every non-RadioGroup child of each LinearLayout row gets the same cell size, for example
        // 100 by 100 on a 1200 by 700 screen; RadioGroups keep their own size.
        val btnWidth: Int = Gateway.WIDTH / 12
        val btnHeight: Int = Gateway.HEIGHT / 7
        val panelBottom: LinearLayout = activity.findViewById(R.id.panelBottom)
        val rows = panelBottom.childCount
        for (row in 0 until rows) {
            val rowView = activity.findViewById<LinearLayout>(R.id.panelBottom).getChildAt(row)
            if (rowView is LinearLayout) {
                for (r in 0 until rowView.childCount) {
                    val child = rowView.getChildAt(r)
                    if (child != null) {
                        if (child !is RadioGroup) {
                            val btnParams = child.layoutParams as LinearLayout.LayoutParams
                            btnParams.width = btnWidth
                            btnParams.height = btnHeight
                            btnParams.gravity = Gravity.CENTER
                            child.layoutParams = btnParams
                        }
                    }
                }
            }
        }
        val ctrScroll: HorizontalScrollView = activity.findViewById(R.id.ctrScroll)
        ctrScroll.fullScroll(View.FOCUS_LEFT)
    }

    private fun transpose() {
        activity.findViewById<ImageButton>(R.id.trans_up).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                transposeTable(true)
            }
        })
        activity.findViewById<ImageButton>(R.id.trans_down).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                transposeTable(false)
            }
        })
    }

    /**
     * Changes the root and bass of each chord in place by one half step, up when transFlag is true
     * and down otherwise, passing the activity's noteFlag through to the note handler;
     * rebuildTable is needed afterwards so the table shows the new notes.
     */
    private fun transposeTable(transFlag: Boolean) {
        for ((_, chord) in activity.chordList) {
            chord.root = if (transFlag) activity.noteHandler.upHalfStep(
                chord.root,
                activity.noteFlag
            ) else activity.noteHandler.downHalfStep(
                chord.root,
                activity.noteFlag
            )
            chord.bass = if (transFlag) activity.noteHandler.upHalfStep(
                chord.bass,
                activity.noteFlag
            ) else activity.noteHandler.downHalfStep(
                chord.bass,
                activity.noteFlag
            )
        }
        activity.rebuildTable()
    }

    private fun inputType() {
        // The mode is saved as an InputSound ordinal under "inputSound", defaulting to Simu, and
        // the int indexes values() directly, so it must be a valid ordinal.
        val settingSound = activity.prefsHandler.optionSetting
        activity.bassChordInput =
            InputSound.values()[settingSound.getInt("inputSound", InputSound.Simu.ordinal)]
        val inputTypeBtn: Button = activity.findViewById(R.id.inputTypeBtn)
        inputTypeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (activity.findViewById<LinearLayout>(R.id.inputTypePop).visibility == View.VISIBLE) {
                    activity.findViewById<LinearLayout>(R.id.inputTypePop).visibility =
                        View.GONE
                } else {
                    activity.findViewById<LinearLayout>(R.id.inputTypePop).visibility =
                        View.VISIBLE
                }
            }
        })
        // The radio button's resource name is built from the ordinal, so ordinal 1 selects
        // inputSound_1; checking it before the group listener is attached keeps this restore from
        // saving again.
        val inputSoundBtn = activity.findViewById<RadioButton>(
            activity.resources.getIdentifier(
                "inputSound_" + activity.bassChordInput.ordinal,
                "id",
                activity.packageName
            )
        )
        inputSoundBtn.isChecked = true
        activity.findViewById<RadioGroup>(R.id.inputSoundGroup)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Any other id leaves bassChordInput unchanged, yet the current value is still
                    // saved.
                    if (checkedId == R.id.inputSound_0) {
                        activity.bassChordInput = InputSound.Simu
                    } else if (checkedId == R.id.inputSound_1) {
                        activity.bassChordInput = InputSound.Indi
                    }
                    activity.prefsHandler.optionEditor.putInt(
                        "inputSound",
                        activity.bassChordInput.ordinal
                    )
                    activity.prefsHandler.optionEditor.apply()
                }
            })
    }


    private fun panic() {
        val panicBtn = activity.findViewById<Button>(R.id.panicBtn)
        panicBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Stops all table playback through the shared Sequencer.FLUID_SYNTH instance
                // without touching the activity's chord state.
                Sequencer.FLUID_SYNTH.stopAllTablePlay()
            }
        })
    }

}
