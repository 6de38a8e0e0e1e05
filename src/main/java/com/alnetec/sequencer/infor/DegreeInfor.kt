/*
 * Builds three degree palettes, bass, keyboard and guitar, as fresh lists of Degree rows whose
 * show flag comes from the private degreeSetting preferences. Every list call reads the
 * preferences again, so a caller sees a toggled flag only after asking for the list anew. Each
 * list runs from its highest octave down. Banded chord, pedal, strum and pluck rows from Degree
 * sit at the head or tail of a list around the interval rows.
 */
package com.alnetec.sequencer.infor

import android.content.Context

/**
 * The Context is used only to open the degreeSetting file in private mode. All three list methods
 * share that one handle and pass each row's name to get, so a value written elsewhere under the
 * same name in that file toggles that row.
 */
class DegreeInfor(context: Context) {

    /**
     * Each Degree.name below doubles as its preference key, so renaming
     * one drops the user's saved show flag.
     */
    private val degreeSetting = context.getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)
    /**
     * A key never saved reads as true, so every row starts shown, and a row added later to any
     * list appears by default until someone stores false for its name.
     */
    private fun get(str: String) = degreeSetting.getBoolean(str, true)

    /**
     * Bass rows go from octave 2's 4th down to octave 0's 4th. Octave 2 stops at the 4th and
     * octave 0 has no root, 2nd or 3rd. The unary plus leaves each value unchanged, and every
     * interval uses the major or perfect constant, so the 7th row of octave 1 carries MA_7 = 11
     * and the 6th carries MA_6 = 9.
     */
    fun bassDegreeList() = listOf(
            Degree("b2_4th"  , "H 4th" , 2, +Degree.P_4  , get("b2_4th")),
            Degree("b2_3rd"  , "H 3rd" , 2, +Degree.MA_3 , get("b2_3rd")),
            Degree("b2_2nd"  , "H 2nd" , 2, +Degree.MA_2 , get("b2_2nd")),
            Degree("b2_root" , "H Root", 2, +Degree.ROOT , get("b2_root")),
            Degree("b1_7th"  , "7th"   , 1, +Degree.MA_7 , get("b1_7th")),
            Degree("b1_6th"  , "6th"   , 1, +Degree.MA_6 , get("b1_6th")),
            Degree("b1_5th"  , "5th"   , 1, +Degree.P_5  , get("b1_5th")),
            Degree("b1_4th"  , "4th"   , 1, +Degree.P_4  , get("b1_4th")),
            Degree("b1_3rd"  , "3rd"   , 1, +Degree.MA_3 , get("b1_3rd")),
            Degree("b1_2nd"  , "2nd"   , 1, +Degree.MA_2 , get("b1_2nd")),
            Degree("b1_root" , "Root"  , 1, +Degree.ROOT , get("b1_root")),
            Degree("b0_7th"  , "L 7th" , 0, +Degree.MA_7 , get("b0_7th")),
            Degree("b0_6th"  , "L 6th" , 0, +Degree.MA_6 , get("b0_6th")),
            Degree("b0_5th"  , "L 5th" , 0, +Degree.P_5  , get("b0_5th")),
            Degree("b0_4th"  , "L 4th" , 0, +Degree.P_4  , get("b0_4th")))

    /**
     * The five voice rows carry CHORD + n, that is 3001..3005, and the plain chord row carries
     * 3000. All six are tagged octave 2, and their codes lie beyond both ranges in Degree, whose
     * largest member is 399. The interval rows run from 5-4 down to 1-5, since octave 1 begins at
     * the 5th. The pedal row, coded 4000, closes the list.
     */
    fun keyboardDegreeList() = listOf(
            Degree("kc_voice_1", "Vo.1"   , 2, Degree.CHORD_V1, get("kc_voice_1")),
            Degree("kc_voice_2", "Vo.2"   , 2, Degree.CHORD_V2, get("kc_voice_2")),
            Degree("kc_voice_3", "Vo.3"   , 2, Degree.CHORD_V3, get("kc_voice_3")),
            Degree("kc_voice_4", "Vo.4"   , 2, Degree.CHORD_V4, get("kc_voice_4")),
            Degree("kc_voice_5", "Vo.5"   , 2, Degree.CHORD_V5, get("kc_voice_5")),
            Degree("kc_chord"  , "Chord"  , 2, Degree.CHORD   , get("kc_chord")),
            Degree("k5_4th"    , "5-4"    , 5, +Degree.P_4    , get("k5_4th")),
            Degree("k5_3rd"    , "5-3"    , 5, +Degree.MA_3   , get("k5_3rd")),
            Degree("k5_2nd"    , "5-2"    , 5, +Degree.MA_2   , get("k5_2nd")),
            Degree("k5_root"   , "5-R"    , 5, +Degree.ROOT   , get("k5_root")),
            Degree("k4_7th"    , "4-7"    , 4, +Degree.MA_7   , get("k4_7th")),
            Degree("k4_6th"    , "4-6"    , 4, +Degree.MA_6   , get("k4_6th")),
            Degree("k4_5th"    , "4-5"    , 4, +Degree.P_5    , get("k4_5th")),
            Degree("k4_4th"    , "4-4"    , 4, +Degree.P_4    , get("k4_4th")),
            Degree("k4_3rd"    , "4-3"    , 4, +Degree.MA_3   , get("k4_3rd")),
            Degree("k4_2nd"    , "4-2"    , 4, +Degree.MA_2   , get("k4_2nd")),
            Degree("k4_root"   , "4-R"    , 4, +Degree.ROOT   , get("k4_root")),
            Degree("k3_7th"    , "3-7"    , 3, +Degree.MA_7   , get("k3_7th")),
            Degree("k3_6th"    , "3-6"    , 3, +Degree.MA_6   , get("k3_6th")),
            Degree("k3_5th"    , "3-5"    , 3, +Degree.P_5    , get("k3_5th")),
            Degree("k3_4th"    , "3-4"    , 3, +Degree.P_4    , get("k3_4th")),
            Degree("k3_3rd"    , "3-3"    , 3, +Degree.MA_3   , get("k3_3rd")),
            Degree("k3_2nd"    , "3-2"    , 3, +Degree.MA_2   , get("k3_2nd")),
            Degree("k3_root"   , "3-R"    , 3, +Degree.ROOT   , get("k3_root")),
            Degree("k2_7th"    , "2-7"    , 2, +Degree.MA_7   , get("k2_7th")),
            Degree("k2_6th"    , "2-6"    , 2, +Degree.MA_6   , get("k2_6th")),
            Degree("k2_5th"    , "2-5"    , 2, +Degree.P_5    , get("k2_5th")),
            Degree("k2_4th"    , "2-4"    , 2, +Degree.P_4    , get("k2_4th")),
            Degree("k2_3rd"    , "2-3"    , 2, +Degree.MA_3   , get("k2_3rd")),
            Degree("k2_2nd"    , "2-2"    , 2, +Degree.MA_2   , get("k2_2nd")),
            Degree("k2_root"   , "2-R"    , 2, +Degree.ROOT   , get("k2_root")),
            Degree("k1_7th"    , "1-7"    , 1, +Degree.MA_7   , get("k1_7th")),
            Degree("k1_6th"    , "1-6"    , 1, +Degree.MA_6   , get("k1_6th")),
            Degree("k1_5th"    , "1-5"    , 1, +Degree.P_5    , get("k1_5th")),
            Degree("kf_pedal"  , "Pedal"  , 2, Degree.PEDAL   , get("kf_pedal")))

    /**
     * Stroke rows are coded 1200, 1000 and 1100 and listed high, plain, low. Pluck rows use
     * 2000..2003 and 2005, with no 2004 code, and are listed A, M, I, P, then P.5th. The interval
     * rows repeat the keyboard's pattern with a g prefix, from 5-4 down to 1-5, so their
     * preference keys stay separate from the keyboard's.
     */
    fun guitarDegreeList() = listOf(
            Degree("gc_stroke_high", "High"  , 2, Degree.STROKE_HIGH, get("gc_stroke_high")),
            Degree("gc_stroke"     , "Stroke", 2, Degree.STROKE     , get("gc_stroke")),
            Degree("gc_stroke_low" , "Low"   , 2, Degree.STROKE_LOW , get("gc_stroke_low")),
            Degree("gc_pluck_a"    , "A"     , 2, Degree.PLUCK_A     , get("gc_pluck_a")),
            Degree("gc_pluck_m"    , "M"     , 2, Degree.PLUCK_M     , get("gc_pluck_m")),
            Degree("gc_pluck_i"    , "I"     , 2, Degree.PLUCK_I     , get("gc_pluck_i")),
            Degree("gc_pluck_p"    , "P"     , 2, Degree.PLUCK_P     , get("gc_pluck_p")),
            Degree("gc_pluck_5"    , "P.5th" , 2, Degree.PLUCK_5     , get("gc_pluck_5")),
            Degree("g5_4th"        , "5-4"   , 5, +Degree.P_4        , get("g5_4th")),
            Degree("g5_3rd"        , "5-3"   , 5, +Degree.MA_3       , get("g5_3rd")),
            Degree("g5_2nd"        , "5-2"   , 5, +Degree.MA_2       , get("g5_2nd")),
            Degree("g5_root"       , "5-R"   , 5, +Degree.ROOT       , get("g5_root")),
            Degree("g4_7th"        , "4-7"   , 4, +Degree.MA_7       , get("g4_7th")),
            Degree("g4_6th"        , "4-6"   , 4, +Degree.MA_6       , get("g4_6th")),
            Degree("g4_5th"        , "4-5"   , 4, +Degree.P_5        , get("g4_5th")),
            Degree("g4_4th"        , "4-4"   , 4, +Degree.P_4        , get("g4_4th")),
            Degree("g4_3rd"        , "4-3"   , 4, +Degree.MA_3       , get("g4_3rd")),
            Degree("g4_2nd"        , "4-2"   , 4, +Degree.MA_2       , get("g4_2nd")),
            Degree("g4_root"       , "4-R"   , 4, +Degree.ROOT       , get("g4_root")),
            Degree("g3_7th"        , "3-7"   , 3, +Degree.MA_7       , get("g3_7th")),
            Degree("g3_6th"        , "3-6"   , 3, +Degree.MA_6       , get("g3_6th")),
            Degree("g3_5th"        , "3-5"   , 3, +Degree.P_5        , get("g3_5th")),
            Degree("g3_4th"        , "3-4"   , 3, +Degree.P_4        , get("g3_4th")),
            Degree("g3_3rd"        , "3-3"   , 3, +Degree.MA_3       , get("g3_3rd")),
            Degree("g3_2nd"        , "3-2"   , 3, +Degree.MA_2       , get("g3_2nd")),
            Degree("g3_root"       , "3-R"   , 3, +Degree.ROOT       , get("g3_root")),
            Degree("g2_7th"        , "2-7"   , 2, +Degree.MA_7       , get("g2_7th")),
            Degree("g2_6th"        , "2-6"   , 2, +Degree.MA_6       , get("g2_6th")),
            Degree("g2_5th"        , "2-5"   , 2, +Degree.P_5        , get("g2_5th")),
            Degree("g2_4th"        , "2-4"   , 2, +Degree.P_4        , get("g2_4th")),
            Degree("g2_3rd"        , "2-3"   , 2, +Degree.MA_3       , get("g2_3rd")),
            Degree("g2_2nd"        , "2-2"   , 2, +Degree.MA_2       , get("g2_2nd")),
            Degree("g2_root"       , "2-R"   , 2, +Degree.ROOT       , get("g2_root")),
            Degree("g1_7th"        , "1-7"   , 1, +Degree.MA_7       , get("g1_7th")),
            Degree("g1_6th"        , "1-6"   , 1, +Degree.MA_6       , get("g1_6th")),
            Degree("g1_5th"        , "1-5"   , 1, +Degree.P_5        , get("g1_5th")))

}
