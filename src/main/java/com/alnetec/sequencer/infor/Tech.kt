/*
 * Int codes grouped by hundreds: slur codes near zero, H and W codes from 101, pedal codes at 300,
 * drum codes at 500 and syncopation at 1000.
 */
package com.alnetec.sequencer.infor

object Tech {
    const val TECH_NONE = 0
    const val SLUR_START = 1
    /**
     * A start code and its end code differ by 2, as the slide pairs below also do.
     */
    const val SLUR_END = 3
    const val H_BELOW = 101
    const val H_ABOVE = 103
    const val H_UP_SLIDE_START = 201
    const val H_UP_SLIDE_END = 203
    const val H_DOWN_SLIDE_START = 205
    const val H_DOWN_SLIDE_END = 207
    const val W_BELOW = 111
    const val W_ABOVE = 113
    const val PEDAL_SOFT = 300
    const val PEDAL_SOSTENUTO = 301
    const val PEDAL_SUSTAIN = 302
    const val DRUM_FLAM = 500
    const val DRUM_RUFF = 501
    const val DRUM_ROLL = 510
    const val DRUM_CHOKE = 520
    const val DRUM_SWELL1 = 531
    const val DRUM_SWELL2 = 532
    const val SYNCOPATION = 1000
}
