/*
 * Wires the drum song screen's control panel: on construction it sizes two layouts from the screen
 * dimensions and attaches click handlers that forward accent and syncopation input to the owning
 * DrumSong. The context must be a DrumSong, or the cast in the field initializer throws.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.content.Context
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongControl

class DrumControl(context: Context) : SongControl(context) {

    private val activity: DrumSong = context as DrumSong
    /**
     * One twelfth of the screen width; the song control layout is made three of these wide.
     */
    private val btnWidth = Gateway.WIDTH / 12
    private val btnHeight = Gateway.HEIGHT / 7

    init {
        setSize()
        accent()
        syncopation()
    }

    /**
     * set each layout size according to the device screen size
     */
    private fun setSize() {
        activity.findViewById<LinearLayout>(R.id.drumSeleLoopLayout).layoutParams.height = btnHeight
        activity.findViewById<LinearLayout>(R.id.drumSongCtrLayout).layoutParams.width = btnWidth * 3
    }

    private fun accent() {
        val accentBtn = activity.findViewById<ImageButton>(R.id.accentBtn)
        accentBtn.setOnClickListener { activity.inputAccent() }
    }

    private fun syncopation() {
        val syncoBtn = activity.findViewById<ImageButton>(R.id.syncoBtn)
        // Both buttons call the same activity method, with true for syncoBtn and false for
        // delayBtn.
        syncoBtn.setOnClickListener {
            activity.inputSyncoTag(true)
        }
        val delayBtn = activity.findViewById<ImageButton>(R.id.delayBtn)
        delayBtn.setOnClickListener {
            activity.inputSyncoTag(false)
        }
    }
}
