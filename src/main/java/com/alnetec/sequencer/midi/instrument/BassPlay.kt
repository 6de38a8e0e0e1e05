/*
 * Plays a bass line by passing every note request to one CommonPlay, built once from the factory
 * line, sample pattern and chord list, so that its previous-note and base state carries across
 * calls.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.PlayInfor
import java.util.TreeMap
import kotlin.Pair

class BassPlay(
    factoryLine: FactoryLine,
    samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?,
    fullChordList: TreeMap<BarChaser, Pair<ChordInfor, SparseArray<PlayInfor>>>?
) {

    private val commonPlay = CommonPlay(factoryLine, samplePattern, fullChordList)

    fun bassCorePlay(
        channel: Int, degree: Int, chordInfor: ChordInfor, velocity: Int, tech: Int,
        noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long,
        barChaser: BarChaser, octave: Int
    ) {
        // Forwards all arguments unchanged and in the same order.
        commonPlay.singleLinePlay(channel, degree, chordInfor, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime, barChaser, octave)
    }
}
