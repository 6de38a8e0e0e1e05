/*
 * Edits one selected note of the activity's samplePattern through a panel of switches, seek bars,
 * radio groups and buttons. Construction inflates the panel into the editor layout once, sizes the
 * layouts from Gateway.WIDTH, installs the delete and close click handlers, and leaves the panel
 * hidden. openEditor loads the inherited sele* fields into the widgets and shows the note, chord
 * or pedal layout chosen by seleDegree. Each listener writes back into those fields and calls
 * updateNote. Slur and slide techniques pair the selected note with the next key of samplePattern,
 * whose technique putNextPlayInfor rewrites.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqEditor
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Duration

import kotlin.math.absoluteValue

/**
 * Note Editor.
 */

class NoteEdit(context: Context) : SeqEditor(context) {
    /**
     * The context must be a PlayerSequence, or this cast throws when the editor is built. Every
     * view lookup and all pattern data go through this reference.
     */
    private val activity: PlayerSequence = context as PlayerSequence

    /**
     * Shared by the syncopation switch and by convertSwitch, which reattaches it. convertSwitch
     * runs first so that the other technique switches are unchecked, leaving syncopation as the
     * only technique shown.
     */
    private val syncolistener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        convertSwitch(buttonView as Switch)
        if (isChecked) {
            // The first note of a slur or slide gives up its pair, so the next note's half is
            // cleared as in stepListener.
            if (seleTech == Tech.SLUR_START || seleTech == Tech.H_UP_SLIDE_START || seleTech == Tech.H_DOWN_SLIDE_START) {
                activity.samplePattern.higherKey(seleBarchaser)?.let { putNextPlayInfor(it, Tech.TECH_NONE) }
            }
            seleTech = Tech.SYNCOPATION
            updateNote()
        } else {
            // Unchecking clears the technique entirely, because syncopation was the only technique
            // left checked.
            seleTech = Tech.TECH_NONE
            updateNote()
        }
    }

    /**
     * Moves seleDegree 100 away from zero when checked and 100 back toward zero when unchecked.
     * For example, 5 becomes 105 and back to 5, and -7 becomes -107 and back to -7. Because 0 is
     * not greater than 0, checking a degree of 0 gives -100. The entry under the old degree is
     * removed before the degree changes.
     */
    private val nextNoteListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        seleFullInfor.remove(seleDegree)
        if (isChecked) {
            if (seleDegree > 0) {
                seleDegree += 100
            } else {
                seleDegree -= 100
            }
        } else {
            if (seleDegree > 0) {
                seleDegree -= 100
            } else {
                seleDegree += 100
            }
        }
        updateNote()
    }

    /**
     * Accepts a slur only when this note is not already a SLUR_END, a later key exists in
     * samplePattern, and the gap tested below is small enough. On acceptance this note becomes
     * SLUR_START and the next note becomes SLUR_END. Unlike the other technique listeners, this
     * one does not call convertSwitch.
     */
    private val slurListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        var nextKey: BarChaser
        if (seleTech == Tech.SLUR_END && isChecked) {
            val slurSw: Switch = activity.findViewById(R.id.slur)
            slurSw.isChecked = false
            RhinoToast.rhinoToast(activity, RToast.WARNING, "Slur applies only once.")
        } else {
            if (activity.samplePattern.higherKey(seleBarchaser) != null) {
                nextKey = activity.samplePattern.higherKey(seleBarchaser) as BarChaser
                // Absolute end tick of the selected note, with 1-based bars and beats. For
                // example, with beatNum 4, bar 2, beat 3, tick 10 and duration 60, the result is
                // 4*RESOLUTION + 2*RESOLUTION + 70.
                val seleTick =
                    (seleBarchaser.bar - 1) * activity.beatNum * Timing.RESOLUTION + (seleBarchaser.beat - 1) * Timing.RESOLUTION + seleBarchaser.tick + selePlayInfor.duration
                // Absolute start tick of the following note, computed the same way but without a
                // duration.
                val nextTick =
                    (nextKey.bar - 1) * activity.beatNum * Timing.RESOLUTION + (nextKey.beat - 1) * Timing.RESOLUTION + nextKey.tick
                // A gap over 40 ticks between the end of this note and the start of the next
                // refuses the slur and unchecks the switch. Setting isChecked inside this listener
                // does not call it again.
                if (nextTick - seleTick > 40 && isChecked) {
                    val slurSw: Switch = activity.findViewById(R.id.slur)
                    slurSw.isChecked = false
                    RhinoToast.rhinoToast(
                        activity,
                        RToast.WARNING,
                        "Second note must be on the right next."
                    )
                } else {
                    // The gap test applies only to checking, so unchecking always reaches this
                    // branch and clears the pair.
                    if (isChecked) {
                        seleTech = Tech.SLUR_START
                        updateNote()
                        // The selected note is updated first, then the following note receives the
                        // matching end marker.
                        putNextPlayInfor(nextKey, Tech.SLUR_END)
                    } else {
                        seleTech = Tech.TECH_NONE
                        updateNote()
                        // Unchecking resets the next note to TECH_NONE, whatever technique it
                        // held.
                        putNextPlayInfor(nextKey, Tech.TECH_NONE)
                    }
                }
            } else if (isChecked) {
                val slurSw: Switch = activity.findViewById(R.id.slur)
                slurSw.isChecked = false
                RhinoToast.rhinoToast(
                    activity,
                    RToast.WARNING,
                    "Please enter the next note first."
                )
            }
        }
    }

    /**
     * Shared by the halfUpSlide and halfDownSlide switches. convertSwitch runs first and unchecks
     * every other technique switch, including the other slide switch, with their listeners
     * detached. The START/END pair that is written depends on which of the two views fired,
     * compared by view identity.
     */
    private val slideListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        val curSlideSw: Switch = buttonView as Switch
        var nextKey: BarChaser
        convertSwitch(curSlideSw)
        // convertSwitch has already run at this point, so the other switches stay unchecked even
        // when this slide is refused.
        if ((seleTech == Tech.H_UP_SLIDE_END || seleTech == Tech.H_DOWN_SLIDE_END) && isChecked) {
            curSlideSw.isChecked = false
            RhinoToast.rhinoToast(activity, RToast.WARNING, "Slide applies only once.")
        } else {
            if (activity.samplePattern.higherKey(seleBarchaser) != null) {
                nextKey = activity.samplePattern.higherKey(seleBarchaser) as BarChaser
                val seleTick =
                    (seleBarchaser.bar - 1) * activity.beatNum * Timing.RESOLUTION + (seleBarchaser.beat - 1) * Timing.RESOLUTION + seleBarchaser.tick + selePlayInfor.duration
                val nextTick =
                    (nextKey.bar - 1) * activity.beatNum * Timing.RESOLUTION + (nextKey.beat - 1) * Timing.RESOLUTION + nextKey.tick
                // Same 40-tick rule and tick arithmetic as in slurListener.
                if (nextTick - seleTick > 40 && isChecked) {
                    curSlideSw.isChecked = false
                    RhinoToast.rhinoToast(
                        activity,
                        RToast.WARNING,
                        "Second note must be on the right next."
                    )
                } else {
                    if (isChecked) {
                        // When checked, only these two view identities set a technique. A slide is
                        // written as a START on this note and the matching END on the next note.
                        if (buttonView == activity.findViewById<Switch>(R.id.halfUpSlide)) {
                            seleTech = Tech.H_UP_SLIDE_START
                            updateNote()
                            putNextPlayInfor(nextKey, Tech.H_UP_SLIDE_END)
                        } else if (buttonView == activity.findViewById<Switch>(R.id.halfDownSlide)) {
                            seleTech = Tech.H_DOWN_SLIDE_START
                            updateNote()
                            putNextPlayInfor(nextKey, Tech.H_DOWN_SLIDE_END)
                        }
                    } else {
                        // Unchecking either slide clears both this note and the next note.
                        seleTech = Tech.TECH_NONE
                        updateNote()
                        putNextPlayInfor(nextKey, Tech.TECH_NONE)
                    }
                }
            } else if (isChecked) {
                curSlideSw.isChecked = false
                RhinoToast.rhinoToast(
                    activity,
                    RToast.WARNING,
                    "Please enter the next note first."
                )
            }
        }
    }

    /**
     * Shared by the four half/whole above/below switches. convertSwitch unchecks every other
     * switch, so at most one of them stays checked.
     */
    private val stepListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        var nextKey: BarChaser
        convertSwitch(buttonView as Switch)
        // A note that was a slide start gives up that pairing when a step technique replaces it,
        // so the following note's END marker is cleared first.
        if (isChecked && (seleTech == Tech.H_UP_SLIDE_START || seleTech == Tech.H_DOWN_SLIDE_START)) {
            nextKey = activity.samplePattern.higherKey(seleBarchaser) as BarChaser
            putNextPlayInfor(nextKey, Tech.TECH_NONE)
        }
        if (isChecked) {
            if (buttonView == activity.findViewById<Switch>(R.id.halfBelow)) {
                seleTech = Tech.H_BELOW
            } else if (buttonView == activity.findViewById<Switch>(R.id.halfAbove)) {
                seleTech = Tech.H_ABOVE
            } else if (buttonView == activity.findViewById<Switch>(R.id.wholeBelow)) {
                seleTech = Tech.W_BELOW
            } else if (buttonView == activity.findViewById<Switch>(R.id.wholeAbove)) {
                seleTech = Tech.W_ABOVE
            }
        } else {
            // Unchecking any of the four switches clears the technique.
            seleTech = Tech.TECH_NONE
        }
        updateNote()
    }

    /**
     * Hides the editor and inflates editor_player only when seqPlyerEditorLayout is not already
     * present, so building a second NoteEdit adds no duplicate panel.
     */
    init {
        val view = activity.findViewById<LinearLayout>(R.id.editorLayout)
        view.visibility = View.GONE
        if (activity.findViewById<View>(R.id.seqPlyerEditorLayout) == null) {
            val editorLayout: LinearLayout =
                activity.layoutInflater.inflate(R.layout.editor_player, activity.findViewById(R.id.editorLayout), false) as LinearLayout
            // Integer division happens before multiplying. For example, WIDTH 1080 gives 1080/14 =
            // 77, so the editor is 693 wide and the velocity and close layouts are 154 each, 1001
            // in total.
            editorLayout.layoutParams.width = (Gateway.WIDTH / 14) * 9
            val velocityLayout: LinearLayout = activity.findViewById<LinearLayout>(R.id.velocityLayout)
            velocityLayout.layoutParams.width = (Gateway.WIDTH / 14) * 2
            val closeLayout: LinearLayout = activity.findViewById<LinearLayout>(R.id.closeLayout)
            closeLayout.layoutParams.width = (Gateway.WIDTH / 14) * 2
            // The view is inflated with attachToRoot false and then added at child index 1 of
            // editorLayout.
            activity.findViewById<LinearLayout>(R.id.editorLayout).addView(editorLayout, 1)
        }
        // These calls only install the button click handlers. Nothing is deleted or closed at this
        // point.
        deleteNote()
        closeEditor()
    }

    /**
     * Duration, start, end and syncopation controls are set for every kind of note. The remaining
     * controls depend on seleDegree: below 1000 is note mode (this includes negative degrees),
     * Degree.PEDAL is pedal mode, and any other value is chord mode.
     */
    override fun openEditor() {
        super.openEditor()
        val chordModeLayout: View
        val noteModeLayout: View
        val hiddenLayout: View
        val pedalModeLayout: View
        duration()
        start()
        end()
        syncopation()
        if (seleDegree < 1000) {
            chordModeLayout = activity.findViewById(R.id.chordModeLayout)
            chordModeLayout.visibility = View.GONE
            noteModeLayout = activity.findViewById(R.id.noteModeLayout)
            noteModeLayout.visibility = View.VISIBLE
            hiddenLayout = activity.findViewById(R.id.pedalModeLayout)
            hiddenLayout.visibility = View.GONE
            octave()
            fixingNote()
            nextNote()
            slur()
        } else {
            if (seleDegree == Degree.PEDAL) {
                chordModeLayout = activity.findViewById(R.id.chordModeLayout)
                chordModeLayout.visibility = View.GONE
                noteModeLayout = activity.findViewById(R.id.noteModeLayout)
                noteModeLayout.visibility = View.GONE
                pedalModeLayout = activity.findViewById(R.id.pedalModeLayout)
                pedalModeLayout.visibility = View.VISIBLE
                // syncopation() has already made this row visible, so hiding it here must come
                // after that call for pedal mode to hide it.
                hiddenLayout = activity.findViewById(R.id.syncoLayout)
                hiddenLayout.visibility = View.GONE
                pedal()
            } else {
                chordModeLayout = activity.findViewById(R.id.chordModeLayout)
                chordModeLayout.visibility = View.VISIBLE
                noteModeLayout = activity.findViewById(R.id.noteModeLayout)
                noteModeLayout.visibility = View.GONE
                pedalModeLayout = activity.findViewById(R.id.pedalModeLayout)
                pedalModeLayout.visibility = View.GONE
                halfBelow()
                halfAbove()
                wholeBelow()
                wholeAbove()
                halfUpSlide()
                halfDownSlide()
                // Degrees 2001 through 2005 hide both slide switches. Every other chord-mode
                // degree shows them.
                if (seleDegree < 2001 || seleDegree > 2005) {
                    val halfUpSlideSw: Switch = activity.findViewById(R.id.halfUpSlide)
                    halfUpSlideSw.visibility = View.VISIBLE
                    val halfDnSlideSw: Switch = activity.findViewById(R.id.halfDownSlide)
                    halfDnSlideSw.visibility = View.VISIBLE
                } else {
                    val halfUpSlideSw: Switch = activity.findViewById(R.id.halfUpSlide)
                    halfUpSlideSw.visibility = View.GONE
                    val halfDnSlideSw: Switch = activity.findViewById(R.id.halfDownSlide)
                    halfDnSlideSw.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Rewrites the technique of only the first entry, at index 0, of the SparseArray stored at
     * nextChaser; SparseArray keeps its keys in ascending order, so this is the lowest degree.
     * Velocity, duration, start, end and octave are copied into a new PlayInfor and only the
     * technique changes. Other degrees stored at the same position are left untouched. When no
     * array is stored at nextChaser, nothing happens.
     */
    fun putNextPlayInfor(nextChaser: BarChaser, techNum: Int) {
        val nextFullInfor: SparseArray<PlayInfor>? = activity.samplePattern[nextChaser]
        if (nextFullInfor != null) {
            val nextDegree = nextFullInfor.keyAt(0)
            val nextPlayInfor = nextFullInfor[nextDegree]
            nextFullInfor.put(
                nextDegree,
                PlayInfor(
                    nextPlayInfor.velocity,
                    nextPlayInfor.duration,
                    nextPlayInfor.start,
                    nextPlayInfor.end,
                    techNum,
                    nextPlayInfor.octave
                )
            )
            // The modified array is stored back under the same key.
            activity.samplePattern.put(nextChaser, nextFullInfor)
        }
    }

    /**
     * Velocity runs from 0 to 127. While dragging, only the label follows the thumb. seleVelocity
     * is set and updateNote is called only when the touch is released. The listener is removed
     * before progress is set, so loading the value does not fire it.
     */
    override fun velocity() {
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).setOnSeekBarChangeListener(null)
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).max = 127
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).progress = seleVelocity
        activity.findViewById<TextView>(R.id.veloView).text = seleVelocity.toString()
        activity.findViewById<VerticalSeekBar>(R.id.veloBar).setPadding(20, 0, 20, 0)
        activity.findViewById<VerticalSeekBar>(R.id.veloBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        activity.findViewById<TextView>(R.id.veloView).text = progress.toString()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seleVelocity = seekBar.progress
                    updateNote()
                }
            })
    }

    /**
     * Only the four durations listed here have radio buttons. Any other seleDuration leaves the
     * group with no selection, because the placeholder 0 fails the > 0 test.
     */
    private fun duration() {
        activity.findViewById<LinearLayout>(R.id.durationLayout).visibility = View.VISIBLE
        // The listener is detached before clearCheck and check, so restoring the selection does
        // not write a duration back.
        activity.findViewById<RadioGroup>(R.id.duraGroup).setOnCheckedChangeListener(null)
        activity.findViewById<RadioGroup>(R.id.duraGroup).clearCheck()
        val durationId: Int =
        when (seleDuration) {
            Duration.d_32 -> R.id.du_32
            Duration.d_32_tri -> R.id.du_32t
            Duration.d_64 -> R.id.du_64
            Duration.d_64_tri -> R.id.du_64t
            else -> 0
        }
        if (durationId > 0) {
            activity.findViewById<RadioGroup>(R.id.duraGroup).check(durationId)
        }
        activity.findViewById<RadioGroup>(R.id.duraGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.du_32) {
                    seleDuration = Duration.d_32
                } else if (checkedId == R.id.du_32t) {
                    seleDuration = Duration.d_32_tri
                } else if (checkedId == R.id.du_64) {
                    seleDuration = Duration.d_64
                } else if (checkedId == R.id.du_64t) {
                    seleDuration = Duration.d_64_tri
                }
                // An id that matches none of the four buttons still calls updateNote, with the
                // duration unchanged.
                updateNote()
            }
    }

    /**
     * Progress 0..40 maps to an offset of -20..+20 through progress - 20. Moving the start mirrors
     * the end: progress 25 gives start 5, end -5, and end bar progress 15.
     */
    private fun start() {
        activity.findViewById<SeekBar>(R.id.startSeekBar).setOnSeekBarChangeListener(null)
        activity.findViewById<SeekBar>(R.id.startSeekBar).max = 40
        activity.findViewById<SeekBar>(R.id.startSeekBar).progress = seleStart + 20
        activity.findViewById<TextView>(R.id.startView).text = seleStart.toString()
        activity.findViewById<SeekBar>(R.id.startSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        val showStartMsec: Int = progress - 20
                        val showEndMsec: Int = -showStartMsec
                        activity.findViewById<TextView>(R.id.startView).text =
                            showStartMsec.toString()
                        activity.findViewById<TextView>(R.id.endView).text = showEndMsec.toString()
                        // This programmatic change reaches the end bar's listener with fromUser
                        // false, which is why the end label is written directly on the line above.
                        activity.findViewById<SeekBar>(R.id.endSeekBar).progress = showEndMsec + 20
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seleStart = seekBar.progress - 20
                    // On release, the end is forced to the negative of the start, overwriting any
                    // value set earlier with the end bar.
                    seleEnd = -seleStart
                    updateNote()
                }
            })
    }

    /**
     * The end bar moves only the end. Its label follows the drag, and seleEnd is stored on
     * release; the start is not changed.
     */
    private fun end() {
        activity.findViewById<SeekBar>(R.id.endSeekBar).setOnSeekBarChangeListener(null)
        activity.findViewById<SeekBar>(R.id.endSeekBar).max = 40
        activity.findViewById<SeekBar>(R.id.endSeekBar).progress = seleEnd + 20
        activity.findViewById<TextView>(R.id.endView).text = seleEnd.toString()
        activity.findViewById<SeekBar>(R.id.endSeekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        activity.findViewById<TextView>(R.id.endView).text =
                            (progress - 20).toString()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seleEnd = seekBar.progress - 20
                    updateNote()
                }
            })
    }

    private fun syncopation() {
        activity.findViewById<LinearLayout>(R.id.syncoLayout).visibility = View.VISIBLE
        activity.findViewById<Switch>(R.id.syncopation).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.syncopation).isChecked = (seleTech == Tech.SYNCOPATION)
        activity.findViewById<Switch>(R.id.syncopation).setOnCheckedChangeListener(syncolistener)
    }

    /**
     * No bounds are applied to seleOctave. Each click steps it by one, refreshes the label and
     * calls updateNote. Setting a click listener replaces the earlier one, so reopening the editor
     * does not stack handlers.
     */
    private fun octave() {
        var showRangeText = "Range $seleOctave"
        activity.findViewById<TextView>(R.id.octaveRangeShow).text = showRangeText
        activity.findViewById<Button>(R.id.octave_up).setOnClickListener {
            seleOctave += 1
            showRangeText = "Range $seleOctave"
            activity.findViewById<TextView>(R.id.octaveRangeShow).text = showRangeText
            updateNote()
        }
        activity.findViewById<Button>(R.id.octave_down).setOnClickListener {
            seleOctave -= 1
            showRangeText = "Range $seleOctave"
            activity.findViewById<TextView>(R.id.octaveRangeShow).text = showRangeText
            updateNote()
        }
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so noteType ranges from -99 to 99. For example,
     * -107 gives -7 and 104 gives 4. Types 0, 5 and 12 hide the group and install no listener.
     */
    private fun fixingNote() {
        val noteType: Int = (seleDegree % 100)
        if (noteType == 0 || noteType == 5 || noteType == 12) {
            activity.findViewById<RadioGroup>(R.id.fixedGroup).visibility = View.INVISIBLE
        } else {
            activity.findViewById<RadioGroup>(R.id.fixedGroup).visibility = View.VISIBLE
            activity.findViewById<RadioGroup>(R.id.fixedGroup).setOnCheckedChangeListener(null)
            // Because noteType never exceeds 99, this range means any non-negative type, which
            // selects flexible.
            if (noteType in 0..999) {
                activity.findViewById<RadioButton>(R.id.flexible).isChecked = true
            } else if (noteType == -2 || noteType == -4 || noteType == -7 || noteType == -9 || noteType == -11) {
                activity.findViewById<RadioButton>(R.id.fix_ma).isChecked = true
            } else if (noteType == -1 || noteType == -3 || noteType == -6 || noteType == -8 || noteType == -10) {
                activity.findViewById<RadioButton>(R.id.fix_mi).isChecked = true
            }
            activity.findViewById<RadioGroup>(R.id.fixedGroup)
                .setOnCheckedChangeListener { _, checkedId ->
                    seleFullInfor.remove(seleDegree)
                    if (checkedId == R.id.flexible) {
                        // Flexible negates the degree and raises the listed types by one. For
                        // example, -3 becomes 3, then 4, while -4 becomes 4 and stays 4.
                        seleDegree = -seleDegree
                        val flexiNoteType: Int = (seleDegree % 100)
                        if (flexiNoteType == 1 || flexiNoteType == 3 || flexiNoteType == 6 || flexiNoteType == 8 || flexiNoteType == 10) {
                            seleDegree += 1
                        }
                    } else if (checkedId == R.id.fix_ma) {
                        // fix_ma negates a positive degree (4 becomes -4) and lowers a negative
                        // one by one (-3 becomes -4).
                        if (seleDegree > 0) {
                            seleDegree = -seleDegree
                        } else {
                            seleDegree -= 1
                        }
                    } else if (checkedId == R.id.fix_mi) {
                        // fix_mi always yields a negative value one closer to zero in magnitude.
                        // Both 4 and -4 become -3.
                        seleDegree = -(seleDegree.absoluteValue - 1)
                    }
                    updateNote()
                }
        }
    }

    private fun nextNote() {
        activity.findViewById<Switch>(R.id.nextNote).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.nextNote).isChecked = false
        // Only positive degrees in 100..199 or 300..399 show as checked. A negative degree such as
        // -107 leaves the switch unchecked.
        if (seleDegree in 100..199 || seleDegree in 300..399) {
            activity.findViewById<Switch>(R.id.nextNote).isChecked = true
        }
        activity.findViewById<Switch>(R.id.nextNote).setOnCheckedChangeListener(nextNoteListener)
    }

    private fun slur() {
        activity.findViewById<Switch>(R.id.slur).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.slur).isChecked = false
        // Only SLUR_START shows as checked. A SLUR_END note shows unchecked, and checking it is
        // refused by slurListener.
        if (seleTech == Tech.SLUR_START) {
            activity.findViewById<Switch>(R.id.slur).isChecked = true
        }
        activity.findViewById<Switch>(R.id.slur).setOnCheckedChangeListener(slurListener)
    }

    /**
     * Each of these setters mirrors seleTech into one switch with its listener detached, so
     * loading the state writes nothing back.
     */
    private fun halfUpSlide() {
        activity.findViewById<Switch>(R.id.halfUpSlide).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.halfUpSlide).isChecked = (seleTech == Tech.H_UP_SLIDE_START)
        activity.findViewById<Switch>(R.id.halfUpSlide).setOnCheckedChangeListener(slideListener)
    }

    private fun halfDownSlide() {
        activity.findViewById<Switch>(R.id.halfDownSlide).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.halfDownSlide).isChecked = (seleTech == Tech.H_DOWN_SLIDE_START)
        activity.findViewById<Switch>(R.id.halfDownSlide).setOnCheckedChangeListener(slideListener)
    }

    /**
     * The four step switches all share stepListener. The view that fired tells them apart.
     */
    private fun halfBelow() {
        activity.findViewById<Switch>(R.id.halfBelow).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.halfBelow).isChecked = (seleTech == Tech.H_BELOW)
        activity.findViewById<Switch>(R.id.halfBelow).setOnCheckedChangeListener(stepListener)
    }

    private fun halfAbove() {
        activity.findViewById<Switch>(R.id.halfAbove).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.halfAbove).isChecked = (seleTech == Tech.H_ABOVE)
        activity.findViewById<Switch>(R.id.halfAbove).setOnCheckedChangeListener(stepListener)
    }

    private fun wholeBelow() {
        activity.findViewById<Switch>(R.id.wholeBelow).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.wholeBelow).isChecked = (seleTech == Tech.W_BELOW)
        activity.findViewById<Switch>(R.id.wholeBelow).setOnCheckedChangeListener(stepListener)
    }

    private fun wholeAbove() {
        activity.findViewById<Switch>(R.id.wholeAbove).setOnCheckedChangeListener(null)
        activity.findViewById<Switch>(R.id.wholeAbove).isChecked = (seleTech == Tech.W_ABOVE)
        activity.findViewById<Switch>(R.id.wholeAbove).setOnCheckedChangeListener(stepListener)
    }

    /**
     * Works like duration(): a technique other than the three pedals leaves no button selected,
     * and any change calls updateNote.
     */
    private fun pedal() {
        activity.findViewById<RadioGroup>(R.id.pedalGroup).setOnCheckedChangeListener(null)
        activity.findViewById<RadioGroup>(R.id.pedalGroup).clearCheck()
        val pedalId = when (seleTech) {
            Tech.PEDAL_SOFT -> R.id.softpedal
            Tech.PEDAL_SOSTENUTO -> R.id.sostenutoPedal
            Tech.PEDAL_SUSTAIN -> R.id.SustainPedal
            else -> 0
        }
        if (pedalId > 0) {
            activity.findViewById<RadioGroup>(R.id.pedalGroup).check(pedalId)
        }
        activity.findViewById<RadioGroup>(R.id.pedalGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.softpedal) {
                    seleTech = Tech.PEDAL_SOFT
                } else if (checkedId == R.id.sostenutoPedal) {
                    seleTech = Tech.PEDAL_SOSTENUTO
                } else if (checkedId == R.id.SustainPedal) {
                    seleTech = Tech.PEDAL_SUSTAIN
                }
                updateNote()
            }
    }

    /**
     * Unchecks every technique switch except curSw. Each listener is detached during the change,
     * so the switches do not set off one another. nextNote and slur are treated as a pair: when
     * curSw is either of them, neither one is cleared. Views are looked up again on each call, and
     * the comparisons rely on findViewById returning the same instances.
     */
    private fun convertSwitch(curSw: Switch) {
        if (curSw != activity.findViewById<Switch>(R.id.syncopation)) {
            activity.findViewById<Switch>(R.id.syncopation).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.syncopation).isChecked = false
            activity.findViewById<Switch>(R.id.syncopation).setOnCheckedChangeListener(syncolistener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.nextNote) && curSw != activity.findViewById<Switch>(R.id.slur)) {
            activity.findViewById<Switch>(R.id.nextNote).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.nextNote).isChecked = false
            activity.findViewById<Switch>(R.id.nextNote).setOnCheckedChangeListener(nextNoteListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.slur) && curSw != activity.findViewById<Switch>(R.id.nextNote)) {
            activity.findViewById<Switch>(R.id.slur).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.slur).isChecked = false
            activity.findViewById<Switch>(R.id.slur).setOnCheckedChangeListener(slurListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.halfBelow)) {
            activity.findViewById<Switch>(R.id.halfBelow).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.halfBelow).isChecked = false
            activity.findViewById<Switch>(R.id.halfBelow).setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.halfAbove)) {
            activity.findViewById<Switch>(R.id.halfAbove).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.halfAbove).isChecked = false
            activity.findViewById<Switch>(R.id.halfAbove).setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.wholeBelow)) {
            activity.findViewById<Switch>(R.id.wholeBelow).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.wholeBelow).isChecked = false
            activity.findViewById<Switch>(R.id.wholeBelow).setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.wholeAbove)) {
            activity.findViewById<Switch>(R.id.wholeAbove).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.wholeAbove).isChecked = false
            activity.findViewById<Switch>(R.id.wholeAbove).setOnCheckedChangeListener(stepListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.halfUpSlide)) {
            activity.findViewById<Switch>(R.id.halfUpSlide).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.halfUpSlide).isChecked = false
            activity.findViewById<Switch>(R.id.halfUpSlide).setOnCheckedChangeListener(slideListener)
        }
        if (curSw != activity.findViewById<Switch>(R.id.halfDownSlide)) {
            activity.findViewById<Switch>(R.id.halfDownSlide).setOnCheckedChangeListener(null)
            activity.findViewById<Switch>(R.id.halfDownSlide).isChecked = false
            activity.findViewById<Switch>(R.id.halfDownSlide).setOnCheckedChangeListener(slideListener)
        }
    }

    /**
     * Does nothing while the dummy note is selected; contentEquals compares the arrays element by
     * element. For a START technique, the partner is the following key; for an END technique, it
     * is the preceding key. The partner's technique is reset before this degree is removed.
     */
    override fun deleteNote() {
        activity.findViewById<Button>(R.id.editorDel).setOnClickListener {
            if (!activity.seleNote.contentEquals(activity.dummyNote)) {
                val nextKey: BarChaser?
                when (seleTech) {
                    Tech.SLUR_START -> nextKey = activity.samplePattern.higherKey(seleBarchaser)
                    Tech.H_UP_SLIDE_START -> nextKey = activity.samplePattern.higherKey(seleBarchaser)
                    Tech.H_UP_SLIDE_END -> nextKey = activity.samplePattern.lowerKey(seleBarchaser)
                    Tech.H_DOWN_SLIDE_START -> nextKey = activity.samplePattern.higherKey(seleBarchaser)
                    Tech.H_DOWN_SLIDE_END -> nextKey = activity.samplePattern.lowerKey(seleBarchaser)
                    Tech.SLUR_END -> nextKey = activity.samplePattern.lowerKey(seleBarchaser)
                    else -> nextKey = null
                }
                if (nextKey != null) {
                    putNextPlayInfor(nextKey, Tech.TECH_NONE)
                }
                seleFullInfor.remove(seleDegree)
                // The position is removed when its last degree goes. Otherwise the reduced array
                // is stored back.
                if (seleFullInfor.size() == 0) {
                    activity.samplePattern.remove(seleBarchaser)
                } else {
                    activity.samplePattern.put(seleBarchaser, seleFullInfor)
                }
                // Running the close handler resets the selection and hides the panel. It only does
                // so while editorLayout is visible.
                activity.findViewById<Button>(R.id.editorClose).performClick()
            }
        }
    }

    /**
     * Resets every selection field to the dummy note and the defaults shown, clears the input
     * flags and hides the panel. The dummy note is read with index 0 as a BarChaser and index 2 as
     * a PlayInfor. A click while the panel is hidden changes nothing.
     */
    override fun closeEditor() {
        activity.findViewById<Button>(R.id.editorClose).setOnClickListener {
            val seqEditorLayout: LinearLayout = activity.findViewById(R.id.editorLayout)
            if (seqEditorLayout.visibility == View.VISIBLE) {
                activity.seleNote = activity.dummyNote
                seleBarchaser = activity.dummyNote[0] as BarChaser
                selePlayInfor = activity.dummyNote[2] as PlayInfor
                seleFullInfor = SparseArray()
                seleDegree = 36
                seleVelocity = 90
                seleDuration = 120
                seleStart = 0
                seleEnd = 0
                seleTech = Tech.TECH_NONE
                activity.noteInput.drawFlag = false
                editorFlag = false
                activity.noteInput.containFlag = false
                activity.findViewById<LinearLayout>(R.id.editorLayout).visibility = View.GONE
            }
        }
    }
}
