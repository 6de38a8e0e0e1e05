/*
 * Drives the drum-note editor panel: it edits the selected note's velocity, start offset and
 * playing technique, and lets the user delete the note or close the panel. The constructor builds
 * the panel once and attaches the delete and close handlers. openEditor then binds the start,
 * technique-timing and technique controls to the current selection. Every control writes into the
 * sele* selection fields and calls updateNote() when an edit is committed. seleButton must be
 * assigned before any handler fires, because each handler writes its label.
 */
package com.alnetec.loopmaker.activity.sequence.drum

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqEditor
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.DrumSeqChaser
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech

class DrumEdit(context: Context) : SeqEditor(context) {

    /**
     * Throws ClassCastException unless the editor is created from a DrumSequence.
     */
    internal val activity = context as DrumSequence
    /**
     * mutableMapOf keeps insertion order, so technique() lays out the radio buttons from None to
     * Swell2 in the order filled in init.
     */
    internal val drumTechMap: MutableMap<Int, String> = mutableMapOf()
    /**
     * The velocity, technique and delete handlers write to this button's label, and reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var seleButton: Button

    init {
        val editorLayout = activity.findViewById<LinearLayout>(R.id.editorLayout)
        editorLayout.visibility = View.GONE

        // The guard keeps a second editor instance from adding another copy of the drum panel.
        if (activity.findViewById<LinearLayout>(R.id.seqDrumEditorLayout)==null) {
            val seqDrumEditorLayout = activity.layoutInflater.inflate(R.layout.editor_drum, activity.findViewById<LinearLayout>(R.id.editorLayout), false) as LinearLayout
            // The division truncates before the multiply, so a WIDTH of 1000 gives 71*9 = 639 for
            // the panel and 142 for each side column.
            seqDrumEditorLayout.layoutParams.width = Gateway.WIDTH/14*9
            activity.findViewById<LinearLayout>(R.id.velocityLayout).layoutParams.width=Gateway.WIDTH/14*2
            activity.findViewById<LinearLayout>(R.id.closeLayout).layoutParams.width=Gateway.WIDTH/14*2
            // Index 1 inserts the panel after the first child of editorLayout.
            activity.findViewById<LinearLayout>(R.id.editorLayout).addView(seqDrumEditorLayout, 1)
        }
        drumTechMap[Tech.TECH_NONE] = "None"
        drumTechMap[Tech.DRUM_FLAM] = "Flam"
        drumTechMap[Tech.DRUM_RUFF] = "Ruff"
        drumTechMap[Tech.DRUM_ROLL] = "Roll"
        drumTechMap[Tech.DRUM_CHOKE] = "Choke"
        drumTechMap[Tech.DRUM_SWELL1] = "Swell1"
        drumTechMap[Tech.DRUM_SWELL2] = "Swell2"
        // Both calls only register click listeners; nothing is deleted or closed here.
        deleteNote()
        closeEditor()
    }

    override fun openEditor() {
        super.openEditor()
        mainTiming()
        flamTiming()
        technique()
    }

    override fun velocity() {
        // The listener is detached so that setting max and progress runs no handler bound to the
        // previous note.
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).setOnSeekBarChangeListener(null)
        // 0..127 is the MIDI velocity range.
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).max = 127
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).progress = seleVelocity
        activity.findViewById<TextView>(R.id.veloView).text = seleVelocity.toString()
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).setPadding(20, 0, 20, 0)

        // Converts the note's bar position and degree into its cell in the linear table, then into
        // the tag of that cell's velocity bar.
        val veloTableChaser = DrumSeqChaser.barToTable(seleBarchaser, seleDegree)
        val veloTagChaser = DrumSeqChaser.tableToVelo(veloTableChaser)
        // velocity bar of the selected note in the linear editor table, if shown
        val seleVeloBar = activity.findViewById<LinearLayout>(R.id.veloTable).findViewWithTag<SeekBar>(veloTagChaser)


        activity.findViewById<VerticalSeekBar>(R.id.veloBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    activity.findViewById<TextView>(R.id.veloView).text = progress.toString()
                    if (activity.drumInput.drumLinearEditor) {
                        seleButton.text = progress.toString()
                        // The table bar's own listener is removed while its progress is mirrored,
                        // so it does not also react to the change.
                        seleVeloBar?.setOnSeekBarChangeListener(null)
                        seleVeloBar?.progress = progress
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The value is committed only when the drag ends; while dragging, only labels
                // change.
                seleVelocity = seekBar.progress
                updateNote()
                // Restores the table bar's normal listener, which was removed during the drag.
                seleVeloBar?.setOnSeekBarChangeListener(activity.drumInput.veloListener)

            }
        })
    }

    private fun mainTiming() {
        activity.findViewById<SeekBar>(R.id.drumStartSeekBar).setOnSeekBarChangeListener(null)
        activity.findViewById<TextView>(R.id.drumMainTimingView).text = "$seleStart tick"
        // the seek bar is shifted by 50 so that negative start offsets can be chosen
        activity.findViewById<SeekBar>(R.id.drumStartSeekBar).progress = seleStart+50
        activity.findViewById<SeekBar>(R.id.drumStartSeekBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, isUser: Boolean) {
                // Undoes the offset of 50, so progress 30 shows "-20 tick".
                activity.findViewById<TextView>(R.id.drumMainTimingView).text = "${progress-50} tick"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seleStart = seekBar.progress-50
                updateNote()
            }
        })
    }

    internal fun flamTiming() {
        activity.findViewById<SeekBar>(R.id.drumTechSeekBar).setOnSeekBarChangeListener(null)
        // These defaults match Flam and Ruff and also apply to TECH_NONE and to any technique not
        // listed below.
        var min = 10
        var max = 60
        var unit = "tick"
        when (seleTech) {
            Tech.DRUM_FLAM, Tech.DRUM_RUFF -> {
                min = 10
                max = 60
                unit = "tick"
            }
            Tech.DRUM_ROLL -> {
                min = 20
                max = 120
                unit = "tick"
            }
            Tech.DRUM_CHOKE -> {
                min = 100
                max = 300
                unit = "ms"
            }
            Tech.DRUM_SWELL1, Tech.DRUM_SWELL2 -> {
                min = 80
                max = 140
                unit = "ms"
            }
        }
        // For example, Roll with seleEnd 60 gives progress (60-20)*100/100 = 40, and Choke with
        // 200 gives 100*100/200 = 50. Integer arithmetic truncates any fraction.
        activity.findViewById<TextView>(R.id.drumTechTimingView).text = "$seleEnd $unit"
        // map seleEnd from min..max onto the 0..100 range of the seek bar
        activity.findViewById<SeekBar>(R.id.drumTechSeekBar).progress = (seleEnd-min)*100/(max-min)

        activity.findViewById<SeekBar>(R.id.drumTechSeekBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, isUser: Boolean) {
                // This is the inverse of the progress mapping: Roll at progress 40 gives
                // 20+100*0.4 = 60, truncated by toInt.
                activity.findViewById<TextView>(R.id.drumTechTimingView).text = "${(min + (max-min)* ((progress.toDouble())/100)).toInt()} $unit"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // With no technique, the bar still moves, but seleEnd is left unchanged and no
                // update is sent.
                if (seleTech != Tech.TECH_NONE) {
                    seleEnd = (min + (max-min)* (seekBar.progress.toDouble()/100)).toInt()
                    updateNote()
                }
            }
        })
    }

    private fun technique() {
        // Clearing first keeps a reopened editor from duplicating the buttons.
        activity.findViewById<GridLayout>(R.id.techGridLayout).removeAllViews()
        drumTechMap.forEach{it->
            val techChoose = activity.layoutInflater.inflate(R.layout.slot_radiobutton, activity.findViewById<GridLayout>(R.id.techGridLayout), false) as RadioButton
            // The technique key is used as the tag, so each button can be found later with
            // findViewWithTag.
            techChoose.tag = it.key
            techChoose.text = it.value
            activity.findViewById<GridLayout>(R.id.techGridLayout).addView(techChoose)
            if (it.key == seleTech)
                // The initial check is set before the listener is attached, so it triggers no
                // update.
                techChoose.isChecked = true
            techChoose.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // GridLayout does not group radio buttons, so exclusivity is enforced by hand.
                    // Each unchecked button fires its listener with isChecked false, which does
                    // nothing.
                    drumTechMap.forEach{
                        // The Int key is compared with the boxed tag by equality, not by identity.
                        if (it.key != buttonView.tag) {
                            activity.findViewById<GridLayout>(R.id.techGridLayout).findViewWithTag<RadioButton>(it.key).isChecked = false
                        } else {
                            seleTech = it.key
                            // Each technique gets a default end value inside its flamTiming range,
                            // for example Choke 200 ms within 100..300. "T" marks a note that has
                            // a technique.
                            when (seleTech) {
                                Tech.TECH_NONE -> {
                                    seleEnd = 0
                                    seleButton.text = ""
                                }
                                Tech.DRUM_FLAM, Tech.DRUM_RUFF -> {
                                    seleEnd = 30
                                    seleButton.text = "T"
                                }
                                Tech.DRUM_ROLL ->  {
                                    seleEnd = 60
                                    seleButton.text = "T"
                                }
                                Tech.DRUM_CHOKE -> {
                                    seleEnd = 200
                                    seleButton.text = "T"
                                }
                                Tech.DRUM_SWELL1, Tech.DRUM_SWELL2 -> {
                                    seleEnd = 110
                                    seleButton.text = "T"
                                }
                                else -> {
                                    seleEnd = 0
                                    seleButton.text = ""
                                }
                            }
                            // The timing bar is rescaled to the new technique's range before the
                            // note is updated with the new default.
                            flamTiming()
                            updateNote()
                        }
                    }
                }
            }
        }
    }

    override fun deleteNote() {
        activity.findViewById<Button>(R.id.editorDel).setOnClickListener {
            // Removes only this degree from the note map for the bar position; the whole position
            // is dropped once no degree is left.
            seleFullInfor.remove(seleDegree)
            if (seleFullInfor.size()==0)
                activity.samplePattern.remove(seleBarchaser)
            else
                activity.samplePattern.put(seleBarchaser, seleFullInfor)

            seleButton.text = ""
            if (activity.drumInput.drumLinearEditor) {
                val veloTableChaser = DrumSeqChaser.barToTable(seleBarchaser, seleDegree)
                val veloTagChaser = DrumSeqChaser.tableToVelo(veloTableChaser)
                // Safe calls are used because the table cell may not exist when its row is not
                // shown.
                activity.findViewById<LinearLayout>(R.id.veloTable).findViewWithTag<SeekBar>(veloTagChaser)?.progress = 0
                val timeTagChaser = DrumSeqChaser.tableToTime(veloTableChaser)
                val timeLabel = activity.findViewById<LinearLayout>(R.id.veloTable).findViewWithTag<TextView>(timeTagChaser)
                activity.drumInput.hideTiming(timeLabel)
            }
            seleButton.background.clearColorFilter()
            seleButton.alpha = 1F
            // Reuses the close handler to reset the selection and hide the panel.
            activity.findViewById<Button>(R.id.editorClose).performClick()
        }
    }

    override fun closeEditor() {
        activity.findViewById<Button>(R.id.editorClose).setOnClickListener {
            // Resetting happens only while the panel is visible, so a click on a hidden editor
            // changes nothing.
            if (activity.findViewById<LinearLayout>(R.id.editorLayout).visibility == View.VISIBLE) {
                activity.seleNote = activity.dummyNote
                // Element 0 of dummyNote is read as its BarChaser and element 2 as its PlayInfor;
                // a different layout throws ClassCastException.
                seleBarchaser = activity.dummyNote[0] as BarChaser
                selePlayInfor = activity.dummyNote[2] as PlayInfor
                seleFullInfor = SparseArray()
                seleDegree = 36
                seleVelocity = 90
                seleDuration = activity.basicDuraDrum
                seleStart = 0
                seleEnd = 0
                seleTech = Tech.TECH_NONE
                // Clears editorFlag along with the selection, so the next opening starts from
                // these defaults.
                editorFlag = false
                activity.findViewById<LinearLayout>(R.id.editorLayout).visibility = View.GONE
            }
        }
    }
}
