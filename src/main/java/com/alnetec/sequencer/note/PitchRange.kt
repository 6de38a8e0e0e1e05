/*
 * Pitch-bend values one or two semitones either side of centre 8192, for a 12-semitone bend range.
 */
package com.alnetec.sequencer.note

object PitchRange{
    private const val pitchBendRange = 12
    const val semitone = (8192 / pitchBendRange) // 682
    const val up_1 = 8192 + semitone
    const val up_2 = 8192 + semitone * 2
    const val flat = 8192
    const val down_1 = 8192 - semitone
    const val down_2 = 8192 - semitone * 2

}
