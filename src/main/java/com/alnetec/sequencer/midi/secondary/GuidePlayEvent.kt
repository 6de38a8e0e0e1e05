/*
 * Sends guide notes straight away through Sequencer.EVENT noteOn/noteOff, with no tick or time
 * stamp: one note on the bass channel, or a five-note voicing on the key channel. Each note draws
 * its own randomized velocity. A stop call releases only the numbers passed to it, so it needs the
 * same numbers the matching play call used.
 */
package com.alnetec.sequencer.midi.secondary

import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import java.util.Random

class GuidePlayEvent {

    private val bassVelo = 90
    private val bassRandom = 10
    private val keyVelo = 60
    private val keyRandom = 15
    private val random = Random()

    fun playGuideBass(bassNum: Int) {
        try {
            // Velocity lands in 90..99, since nextInt(10) yields 0..9.
            Sequencer.EVENT.noteOn(Channel.bass, bassNum, bassVelo + random.nextInt(bassRandom))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopGuideBass(bassNum: Int) {
        try {
            Sequencer.EVENT.noteOff(Channel.bass, bassNum)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playGuideKey(voiceNum: IntArray) {
        try {
            // Reads exactly indexes 0..4, each with velocity in 60..74; only NullPointerException
            // is caught, so a shorter array sends the earlier notes and then throws to the caller.
            Sequencer.EVENT.noteOn(Channel.key, voiceNum[0], keyVelo + random.nextInt(keyRandom))
            Sequencer.EVENT.noteOn(Channel.key, voiceNum[1], keyVelo + random.nextInt(keyRandom))
            Sequencer.EVENT.noteOn(Channel.key, voiceNum[2], keyVelo + random.nextInt(keyRandom))
            Sequencer.EVENT.noteOn(Channel.key, voiceNum[3], keyVelo + random.nextInt(keyRandom))
            Sequencer.EVENT.noteOn(Channel.key, voiceNum[4], keyVelo + random.nextInt(keyRandom))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun stopGuideKey(oldChordSet: IntArray) {
        try {
            Sequencer.EVENT.noteOff(Channel.key, oldChordSet[0])
            Sequencer.EVENT.noteOff(Channel.key, oldChordSet[1])
            Sequencer.EVENT.noteOff(Channel.key, oldChordSet[2])
            Sequencer.EVENT.noteOff(Channel.key, oldChordSet[3])
            Sequencer.EVENT.noteOff(Channel.key, oldChordSet[4])
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }
}
