/*
 * Drum variant of the sequence screen. It tints the full layout, stores a fixed sample chord in
 * both the field and loopInfor, and fills mainLayout with a DrumInput and a SeqControl. Table
 * rebuilds and palette changes are both handled by the DrumInput.
 */
package com.alnetec.loopmaker.activity.sequence.drum

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.sequence.SeqControl

class DrumSequence : SeqActivity() {

    lateinit var drumEdit: DrumEdit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RelativeLayout>(R.id.fullLayout).setBackgroundColor(Color.parseColor("#d7eafa"))

        sampleChord = "::"
        loopInfor.sampleChord = sampleChord

        drumEdit = DrumEdit(this)
    }

    /**
     * The main layout is cleared first, so calling this again replaces the drum input and controls
     * instead of stacking them.
     */
    override fun setupActivity() {
        findViewById<LinearLayout>(R.id.mainLayout).removeAllViews()

        drumInput = DrumInput(this)
        seqControl = SeqControl(this)
    }

    public override fun rebuildTable() {
        drumInput.exitEditorMode()
        drumInput.buildInputTable()
    }

    public override fun changePalette() {
        // An empty samplePattern skips the drum change, but the table is still set up.
        if (samplePattern.size > 0) {
            drumInput.changeDrumFromSetting(samplePattern)
        }
        drumInput.setupDrumTable()
    }
}
