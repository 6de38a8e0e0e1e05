/*
 * Queues note events through Sequencer.EVENT.send carrying both a tick and a time stamp, so notes
 * sound at a scheduled point rather than at once. The bass and key play/stop methods mirror each
 * other: a stop sends note-offs with velocity 0 for exactly the numbers it is given. allBreak
 * clears every channel in Channel.range at a single stamp.
 */
package com.alnetec.sequencer.midi.secondary

import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.PitchRange
import java.util.Random

class SubPlayEvent {
    private val bassVelo = 90
    private val bassRandom = 10
    private val keyVelo = 60
    private val keyRandom = 15
    private val random = Random()

    fun playSubBass(bassNum: Int, noteOnTick: Long, noteOnTime: Long) {
        // Velocity is 90..99, drawn fresh on each call.
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.bass, bassNum, bassVelo + random.nextInt(bassRandom), 0)
    }

    fun stopSubBass(oldSubBassNum: Int, noteOffTick: Long, noteOffTime: Long) {
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.bass, oldSubBassNum, 0, 0)
    }

    fun playSubKey(voiceNum: IntArray, noteOnTick: Long, noteOnTime: Long) {
        // Needs at least five entries; each of the five notes draws its own velocity in 60..74,
        // and a short array throws after the earlier notes are already queued.
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.key, voiceNum[0], keyVelo + random.nextInt(keyRandom), 0)
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.key, voiceNum[1], keyVelo + random.nextInt(keyRandom), 0)
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.key, voiceNum[2], keyVelo + random.nextInt(keyRandom), 0)
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.key, voiceNum[3], keyVelo + random.nextInt(keyRandom), 0)
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, Channel.key, voiceNum[4], keyVelo + random.nextInt(keyRandom), 0)
    }

    fun stopSubKey(oldSubChordSet: IntArray, noteOffTick: Long, noteOffTime: Long) {
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.key, oldSubChordSet[0], 0, 0)
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.key, oldSubChordSet[1], 0, 0)
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.key, oldSubChordSet[2], 0, 0)
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.key, oldSubChordSet[3], 0, 0)
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, Channel.key, oldSubChordSet[4], 0, 0)
    }

    fun allBreak(noteOffTick: Long, noteOffTime: Long) {
        // For each channel, all-notes-off is queued before the pitch bend event, both at the same
        // tick and time.
        for (ch in Channel.range) {
            Sequencer.EVENT.send(Type.AllNoteOff, noteOffTick, noteOffTime, ch, 0, 0, 0)
            // reset pitch bend to center
            Sequencer.EVENT.send(Type.PitchBand, noteOffTick, noteOffTime, ch, 0, 0, PitchRange.flat)
        }
    }
}
