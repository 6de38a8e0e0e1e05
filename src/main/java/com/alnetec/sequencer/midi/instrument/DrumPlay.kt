/*
 * Turns one drum hit into note events, choosing the pattern first by the chord's dynamic and then
 * by the tech code. An "accent" dynamic plays a fixed pair of notes, and "after" plays only bass
 * drum degrees. Otherwise each tech sends the main hit plus ghost hits spaced by afterTick, with
 * random reduced velocities passed through limitVelocity. The degree is used directly as the note
 * number, and no state is kept between calls.
 */
package com.alnetec.sequencer.midi.instrument

import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing.TIME_PER_TICK
import com.alnetec.sequencer.midi.Type
import kotlin.random.Random

class DrumPlay {

    fun drumCorePlay(channel: Int, degree: Int, chordInfor: ChordInfor, velocity: Int, tech: Int,
                     afterTick: Int, noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long) {
        if(chordInfor.dynamic == "accent"){
            // nextInt(10) yields 0 to 9, so both fixed notes 49 and 36 share a velocity from 100
            // to 109.
            val accentVelocity = Random.nextInt(10) + 100
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, 49, accentVelocity, 0)
            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, 49, accentVelocity, 0)
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, 36, accentVelocity, 0)
            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, 36, accentVelocity, 0)
            return
        } else if(chordInfor.dynamic == "after" ){
            // With "after", only an empty rhythm with degree 35 or 36 makes a hit; every other
            // case sends nothing.
            if (chordInfor.rhythm == ""){ if (degree == 35 || degree == 36) { // bass drum notes
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
            } }
            return
        }
        // There is no else branch, so a tech value not listed here sends no event.
        when(tech) {
            Tech.DRUM_ROLL -> {
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
                // Three ghost hits follow the main hit at afterTick, 2 × afterTick and 3 ×
                // afterTick, each lasting 10 ticks.
                for (i in 1..3){
                    val ghostOffsetTick = afterTick * i
                    val ghostOffsetTime = afterTick * i * TIME_PER_TICK
                    // Ghost velocity is 33 to 66 percent of the main one, so velocity 90 gives 29
                    // to 59 before limitVelocity; note-offs still carry the original velocity.
                    val ghostVelocity = (velocity * Random.nextDouble(0.33, 0.66)).toInt()
                    val finalVelocity = Sequencer.EVENT.limitVelocity(ghostVelocity)
                    Sequencer.EVENT.send(Type.On, noteOnTick + ghostOffsetTick, noteOnTime + ghostOffsetTime, channel, degree, finalVelocity, 0)
                    val offTick = 10L
                    Sequencer.EVENT.send(Type.Off, noteOnTick + ghostOffsetTick + offTick, noteOnTime + ghostOffsetTime + offTick * TIME_PER_TICK, channel, degree, velocity, 0)
                }
            }
            Tech.DRUM_FLAM -> {
                // The single grace hit starts afterTick ticks before the main hit and lasts 10
                // ticks.
                val newNoteOnTick = noteOnTick - afterTick
                val newNoteOnTime = noteOnTime - afterTick * TIME_PER_TICK
                val ghostVelocity = (velocity * Random.nextDouble(0.33, 0.66)).toInt()
                val finalVelocity = Sequencer.EVENT.limitVelocity(ghostVelocity)
                Sequencer.EVENT.send(Type.On, newNoteOnTick, newNoteOnTime, channel, degree, finalVelocity, 0)
                val offTick = 10L
                Sequencer.EVENT.send(Type.Off, newNoteOnTick + offTick, newNoteOnTime + offTick * TIME_PER_TICK, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
            }
            Tech.DRUM_CHOKE -> {
                // afterTick is multiplied by 1000 and divided by TIME_PER_TICK, then used as the
                // tick offset of AllSoundOff after the main hit starts.
                val afterTickInt = ((afterTick * 1000L) / TIME_PER_TICK).toInt()
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
                val afterNoteOnTick = noteOnTick + afterTickInt
                val afterNoteOnTime = noteOnTime + afterTickInt * TIME_PER_TICK
                Sequencer.EVENT.send(Type.AllSoundOff, afterNoteOnTick, afterNoteOnTime, channel, degree, velocity, 0)
            }
            Tech.DRUM_RUFF -> {
                // Two grace hits, at 2 × afterTick and afterTick before the main hit, each draw
                // their own random velocity.
                var newNoteOnTick = noteOnTick - afterTick * 2
                var newNoteOnTime = noteOnTime - afterTick * 2 * TIME_PER_TICK
                var ghostVelocity = (velocity * Random.nextDouble(0.33, 0.66)).toInt()
                var finalVelocity = Sequencer.EVENT.limitVelocity(ghostVelocity)
                Sequencer.EVENT.send(Type.On, newNoteOnTick, newNoteOnTime, channel, degree, finalVelocity, 0)
                val offTick = 10L
                Sequencer.EVENT.send(Type.Off, newNoteOnTick + offTick, newNoteOnTime + offTick * TIME_PER_TICK, channel, degree, velocity, 0)

                newNoteOnTick = noteOnTick - afterTick
                newNoteOnTime = noteOnTime - afterTick * TIME_PER_TICK
                ghostVelocity = (velocity * Random.nextDouble(0.33, 0.66)).toInt()
                finalVelocity = Sequencer.EVENT.limitVelocity(ghostVelocity)
                Sequencer.EVENT.send(Type.On, newNoteOnTick, newNoteOnTime, channel, degree, finalVelocity, 0)
                Sequencer.EVENT.send(Type.Off, newNoteOnTick + offTick, newNoteOnTime + offTick * TIME_PER_TICK, channel, degree, velocity, 0)

                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
            }
            Tech.DRUM_SWELL1,Tech.DRUM_SWELL2 -> {
                // range, afterTick × 1000 divided by TIME_PER_TICK, is the tick gap between hits;
                // the swell spans 480 ticks, or 960 for DRUM_SWELL2, giving fullLength / range
                // hits.
                val range = ((afterTick * 1000L).toDouble() / TIME_PER_TICK).toInt()
                var fullLength = 480
                when (tech){
                    Tech.DRUM_SWELL1 -> {}
                    Tech.DRUM_SWELL2 -> fullLength = 960
                }
                var crescendoLength = fullLength / range
                var startV = velocity * 0.33
                // Velocity climbs linearly from a third of the main velocity. With velocity 90 and
                // 8 hits, startV is 29.7 and stepV about 7.54, so the last step aims near 82
                // before the random scaling.
                var stepV = (velocity - startV) / crescendoLength
                var initTick = range / crescendoLength
                var mid = crescendoLength / 2 - 1
                val offTick = 10L
                for (i in 0 until crescendoLength){
                    // With range 60 over 480 ticks there are 8 hits, initTick 7 and mid 3, so hit
                    // 0 lands at +21 and hit 7 at 420 - 28 = +392. The time value uses only range
                    // × i, without the (mid - i) × initTick term.
                    val newNoteOnTick = noteOnTick + (range * i) + (mid - i) * initTick
                    val newNoteOnTime = noteOnTime + (range * i) * TIME_PER_TICK
                    // The target velocity is truncated first, then scaled by a random 66 to 100
                    // percent.
                    val ghostVelocity = (Random.nextDouble(0.66, 1.0) * (startV+i*stepV).toInt()).toInt()
                    val finalVelocity = Sequencer.EVENT.limitVelocity(ghostVelocity)
                    Sequencer.EVENT.send(Type.On, newNoteOnTick, newNoteOnTime, channel, degree, finalVelocity, 0)
                    Sequencer.EVENT.send(Type.Off, newNoteOnTick + offTick, newNoteOnTime + offTick * TIME_PER_TICK, channel, degree, finalVelocity, 0)
                }
            }
            Tech.TECH_NONE -> {
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, degree, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, degree, velocity, 0)
            }
        }

    }

}
