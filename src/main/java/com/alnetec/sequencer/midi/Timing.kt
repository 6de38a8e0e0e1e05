/*
 * Tick timing constants and clock helpers: ticks run at 480 per beat, and the cycle-length
 * functions scale the mutable TIME_PER_TICK, so they follow it after any change.
 */
package com.alnetec.sequencer.midi

object Timing {
    const val RESOLUTION = 480
    const val MIN_CYCLE_TICK = 20
    const val TIMING_SPACE = 500L
    const val minDurationTick = 5

    var TIME_PER_TICK = 1250L

    fun systemMicroTime(): Long {
        return System.nanoTime() / 1000
    }

    fun timePerMiniCycleMicros(): Long {
        return TIME_PER_TICK * MIN_CYCLE_TICK
    }

    fun timePerMiniCycleMillis(): Long {
        return 80 * TIME_PER_TICK / 1000
    }

    var VIEW_LATENCY = 0
    fun indicatorDelayMillis(): Long{
        return VIEW_LATENCY + TIMING_SPACE
    }
}
