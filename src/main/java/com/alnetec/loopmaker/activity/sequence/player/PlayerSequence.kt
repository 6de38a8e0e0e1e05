/*
 * Player variant of the sequence screen. It creates a NoteEdit on start and fills mainLayout with
 * the note-name column, a NoteInput and a SeqControl. A rebuild replaces only the NoteInput, while
 * a palette change rebuilds every view.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.os.Bundle
import android.widget.LinearLayout

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.sequence.SeqControl
import com.alnetec.loopmaker.support.util.ViewUtil

class PlayerSequence : SeqActivity() {

    lateinit var noteLayout: LinearLayout

    /**
     * Resolved on first use rather than at construction.
     */
    val indiColor: Int by lazy { ViewUtil.getColorFromRes(this, R.color.indiColor) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        noteEdit = NoteEdit(this)
    }

    override fun setupActivity() {
        findViewById<LinearLayout>(R.id.mainLayout).removeAllViews()

        noteName = NoteName(this)
        noteInput = NoteInput(this)
        seqControl = SeqControl(this)
    }

    public override fun rebuildTable() {
        findViewById<LinearLayout>(R.id.mainLayout).removeViewAt(1)
        noteInput = NoteInput(this)
    }

    public override fun changePalette() {
        // A full setup runs NoteName again, which re-reads the sample pattern and the shown
        // degrees.
        setupActivity()
    }

}
