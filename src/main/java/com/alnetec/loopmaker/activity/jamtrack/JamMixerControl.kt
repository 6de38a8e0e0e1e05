/*
 * When built, sets the height of the jamMixerCtrBtn bar in a JamTrackMixer to one seventh of
 * Gateway.HEIGHT.
 */
package com.alnetec.loopmaker.activity.jamtrack

import android.content.Context
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control

class JamMixerControl(context: Context) : Control(context) {

    /**
     * The cast throws ClassCastException unless the context is a JamTrackMixer.
     */
    val activity = context as JamTrackMixer

    init {
        setControlButtonSize()
    }

    private fun setControlButtonSize() {
        // Integer division drops the remainder, e.g. 1920 / 7 gives 274.
        val ctrHeight = Gateway.HEIGHT / 7
        val controlBar = activity.findViewById<LinearLayout>(R.id.jamMixerCtrBtn)
        val lp = controlBar.layoutParams
        lp.height = ctrHeight
    }
}
