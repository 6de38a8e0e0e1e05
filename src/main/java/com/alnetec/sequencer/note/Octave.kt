/*
 * Pitch-number ranges for each octave: octRange_n spans 12*(n+1) to 12*(n+1)+11, as in
 * voiceToString, and range_n indexes them from 0 to 7.
 */
package com.alnetec.sequencer.note

object Octave{
    val octRange_0 = 12..23
    val octRange_1 = 24..35
    val octRange_2 = 36..47
    val octRange_3 = 48..59
    val octRange_4 = 60..71
    val octRange_5 = 72..83
    val octRange_6 = 84..95
    val octRange_7 = 96..107
    const val range_0 = 0
    const val range_1 = 1
    const val range_2 = 2
    const val range_3 = 3
    const val range_4 = 4
    const val range_5 = 5
    const val range_6 = 6
    const val range_7 = 7
}
