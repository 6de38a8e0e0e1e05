/*
 * Turns a beat position into a drum-channel click: only when tick is 0 does it queue a note-on at
 * fullTick/seqTime and a note-off metroDuration ticks later, note 34 on beat 1 and note 33 on any
 * other beat.
 */
package com.alnetec.sequencer.midi.secondary

import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.Type

class Metronome {

    private val metroDuration = 60
    private val basicVelo = 90

    fun metronomeRoll(beat: Int, tick: Int, fullTick: Long, seqTime: Long) {
        if (tick == 0) {
            val offTick = fullTick + metroDuration
            // The same 60-tick length converted to time units, so the tick and time stamps of the
            // off event stay aligned.
            val offTime = seqTime + metroDuration * Timing.TIME_PER_TICK
            if (beat == 1) {
                Sequencer.EVENT.send(Type.On, fullTick, seqTime, Channel.drum, 34, basicVelo, 0)
                Sequencer.EVENT.send(Type.Off, offTick, offTime, Channel.drum, 34, basicVelo, 0)
            } else {
                Sequencer.EVENT.send(Type.On, fullTick, seqTime, Channel.drum, 33, basicVelo, 0)
                Sequencer.EVENT.send(Type.Off, offTick, offTime, Channel.drum, 33, basicVelo, 0)
            }
        }
    }
}
