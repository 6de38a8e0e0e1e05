/*
 * Beat positions in ticks built from Duration, so each value equals its name, e.g. t_400 is five
 * triplet sixteenths of 80.
 */
package com.alnetec.sequencer.rhythm

/**
 * object Tick only contains tick position defines
 */
object Tick {
    const val t_480 = Duration.d_4
    const val t_360 = Duration.d_8_dot
    const val t_320 = Duration.d_8_tri * 2
    const val t_240 = Duration.d_8
    const val t_160 = Duration.d_8_tri
    const val t_120 = Duration.d_16
    const val t_60 = Duration.d_32
    const val t_400 = Duration.d_16_tri * 5
    const val t_0 = 0
}
