/*
 * Process-wide shared state: the main instrument and sound font names, plus single FluidSynth and
 * Event instances that every user of the class shares.
 */
package com.alnetec.sequencer

import com.alnetec.sequencer.midi.Event
import com.alnetec.sequencer.midi.FluidSynth

class Sequencer {
    companion object {
        var mainInst = ""
        var soundFont = ""
        val FLUID_SYNTH = FluidSynth()
        val EVENT = Event()
    }
}
