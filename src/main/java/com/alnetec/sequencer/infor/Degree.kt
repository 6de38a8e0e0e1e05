/*
 * Describes one selectable degree row, and in its companion defines the numeric codes those rows
 * carry. Small codes are semitone intervals above a root, and banded codes at 1000, 2000, 3000 and
 * 4000 mark strum, pluck, chord-voice and pedal rows. The two ranges at the bottom sort codes by
 * their distance from zero in steps of degreeDivider.
 */
package com.alnetec.sequencer.infor

class Degree(val name: String, val sign: String, val octave: Int, val degree: Int, val show: Boolean) {

    companion object {

        // ROOT
        const val ROOT = 0
        // Intervals in semitones above the root
        const val F_2 = 1;     const val MI_2 = 1;    const val MA_2 = 2;
        const val F_3 = 3;     const val MI_3 = 3;    const val MA_3 = 4;
        const val P_4 = 5
        const val F_5 = 6;     const val S_4 = 6
        const val P_5 = 7;
        const val F_6 = 8;     const val S_5 = 8;     const val MI_6 = 8;    const val MA_6 = 9
        const val F_7 = 10;    const val MI_7 = 10;   const val MA_7 = 11
        const val OCTA = 12
        const val F_9 = 13;    const val S_9 = 15;    const val MI_9 = 13;   const val MA_9 = 14
        const val N_10 = 16
        const val N_11 = 17;   const val S_11 = 18;   const val F_12 = 18
        const val N_12 = 19;   const val S_12 = 20
        const val F_13 = 20;   const val N_13 = 21

        // Chord Voice Degree
        const val degreeDivider = 200
        const val funcStarter = 100
        const val CHORD = 3000
        const val CHORD_V1 = CHORD + 1
        const val CHORD_V2 = CHORD + 2
        const val CHORD_V3 = CHORD + 3
        const val CHORD_V4 = CHORD + 4
        const val CHORD_V5 = CHORD + 5
        const val PEDAL = 4000

        // Strumming Degree
        const val STROKE = 1000
        const val STROKE_LOW = 1100
        const val STROKE_HIGH = 1200

        // Plucking Degree
        const val PLUCK_P = 2000
        const val PLUCK_A = 2001
        const val PLUCK_M = 2002
        const val PLUCK_I = 2003
        const val PLUCK_5 = 2005

        /**
         * Spans -199..199, every code less than one degreeDivider away from zero in either
         * direction.
         */
        val firstDegreeRange = (ROOT - degreeDivider + 1 .. ROOT + degreeDivider - 1)
        /**
         * This is a List, not a range: -399..399 filtered to |x| >= 200 leaves -399..-200 and
         * 200..399, so it never overlaps firstDegreeRange.
         */
        val secondDegreeRange = (ROOT - (degreeDivider * 2) + 1 .. ROOT + (degreeDivider * 2) - 1).filter { Math.abs(it) >= degreeDivider }

    }
}
