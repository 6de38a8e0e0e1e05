/*
 * Names eight event kinds, from note off and on to time signature.
 */
package com.alnetec.sequencer.midi

enum class Type {
    Off, On, AllNoteOff, AllSoundOff, PitchBand, Pedal, Remove, TimeSig
}
