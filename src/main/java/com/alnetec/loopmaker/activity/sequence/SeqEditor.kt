/*
 * Holds the note-editing state for a sequencer activity and writes edits back into its pattern.
 * Construction reads initial values from the activity's dummyNote. openEditor hides open popup
 * panels and shows the editor layout. It then copies the selected note's bar, degree and play
 * values into fields, loads that bar's degree map and calls velocity. Subclasses change the
 * fields, and updateNote stores them as a new PlayInfor under the degree and puts the map back
 * into the pattern.
 */
package com.alnetec.loopmaker.activity.sequence

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.PlayInfor

abstract class SeqEditor(context: Context) {

    private val activity: SeqActivity

    /**
     * The context must be a SeqActivity, or construction throws ClassCastException.
     */
    init { activity = context as SeqActivity }

    var editorFlag = false
    var seleBarchaser: BarChaser
    var seleDegree = 0
    var seleFullInfor: SparseArray<PlayInfor>
    protected var selePlayInfor: PlayInfor
    protected var seleVelocity = 0
    protected var seleDuration = 0
    var seleStart = 0
    protected var seleEnd = 0
    var seleTech = 0
    var seleOctave = 0

    init {

        // Index 0 holds the bar and index 2 the play info, the same layout openEditor reads from
        // seleNote.
        seleBarchaser = activity.dummyNote[0] as BarChaser
        selePlayInfor = activity.dummyNote[2] as PlayInfor
        seleFullInfor = SparseArray()
    }

    open fun openEditor() {

        // Hide any popup panel that is currently shown before opening the editor
        val popUpMain : LinearLayout = activity.findViewById(R.id.popupMain)
        for (index in 0 until  popUpMain.childCount) {
            val child : LinearLayout = popUpMain .getChildAt(index) as LinearLayout
            if (child.visibility == View.VISIBLE) child.visibility = View.GONE
        }

        val editorLayout : LinearLayout = activity.findViewById(R.id.editorLayout)
        // editorFlag is set only when the layout goes from GONE to VISIBLE, so a layout that is
        // already visible leaves the flag unchanged.
        if (editorLayout.visibility == View.GONE) {

            editorLayout.visibility = View.VISIBLE
            editorFlag = true
        }

        seleBarchaser = activity.seleNote[0] as BarChaser
        seleDegree = activity.seleNote[1] as Int
        selePlayInfor = activity.seleNote[2] as PlayInfor

        seleVelocity = selePlayInfor.velocity
        seleDuration = selePlayInfor.duration
        seleStart = selePlayInfor.start
        seleEnd = selePlayInfor.end
        seleTech = selePlayInfor.tech
        seleOctave = selePlayInfor.octave

        // A bar with no entry in the pattern starts an empty map, which updateNote stores.
        seleFullInfor = activity.samplePattern.get(seleBarchaser) ?: SparseArray()

        velocity()
    }

    abstract fun velocity()

    fun updateNote() {
        try {
            // put replaces any entry for the same degree, so editing a note again overwrites it
            // rather than adding a second one.
            seleFullInfor.put(seleDegree, PlayInfor(seleVelocity, seleDuration, seleStart, seleEnd, seleTech, seleOctave))
            activity.samplePattern[seleBarchaser] = seleFullInfor
        } catch (exception: NullPointerException) {
            exception.printStackTrace()
        }
    }

    abstract fun closeEditor()
    abstract fun deleteNote()
}
