/*
 * Maps instrument names to fixed MIDI channel numbers, with 15 used for "all".
 */
package com.alnetec.rhino

object Channel {
    const val bass = 0
    const val key = 1
    const val guitar = 2
    const val drum = 9
    const val all = 15

    val range = 0..15

    /**
     * Drums go to channel 9, and any name not listed falls back to the keyboard channel 1.
     */
    fun getChannelByInst(instrument: String): Int =
        when (instrument) {
            Instrument.DRUM -> drum
            Instrument.BASS -> bass
            Instrument.GUITAR -> guitar
            Instrument.ALL -> all
            else -> key
        }
}
