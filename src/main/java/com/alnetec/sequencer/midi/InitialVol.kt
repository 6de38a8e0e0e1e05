/*
 * Starting volume levels for the master output and four instruments.
 */
package com.alnetec.sequencer.midi

object InitialVol {
    const val MasterVol = 100
    const val KeyVol = 80
    const val GuitarVol = 90
    const val BassVol = 110
    const val DrumVol = 70
}
