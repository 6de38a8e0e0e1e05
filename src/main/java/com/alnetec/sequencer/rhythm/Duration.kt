/*
 * Defines note lengths in ticks as multiples of a 128th (15 ticks) or a triplet 128th (10 ticks),
 * so a quarter is 480, an eighth 240 and a triplet eighth 160.
 */
package com.alnetec.sequencer.rhythm

/**
 * object Duration contains all standard note rhythm duration tick.
 */

object Duration {
    const val d_128 = 30/2
    const val d_128_tri = 20/2
    const val d_64 = d_128 * 2
    const val d_64_tri = d_128_tri * 2
    const val d_32 = d_128 * 4
    const val d_32_tri = d_128_tri * 4
    const val d_16 = d_128 * 8
    const val d_16_tri = d_128_tri * 8
    const val d_16_dot = d_128 * 12
    const val d_8 = d_128 * 16
    const val d_8_tri = d_128_tri * 16
    const val d_8_dot = d_128 * 24
    const val d_4 = d_128 * 32
    const val d_4_tri = d_128_tri * 32
}
