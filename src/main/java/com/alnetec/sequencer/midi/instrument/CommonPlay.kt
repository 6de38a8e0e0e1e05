/*
 * Turns a scale degree into a MIDI pitch and sends note-on, note-off and pitch-bend events for one
 * single-note line. singleLinePlay gets the pitch from getKeyForInstrument. That method either
 * asks NoteFinder directly or, for degrees of 100 and above, borrows the first key of a following
 * bar from the sample pattern or the chord list. The instance keeps the last sent note, a running
 * base value and a list of held notes between calls, so calls must arrive in playing order.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing.TIME_PER_TICK
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.NoteFinder
import com.alnetec.sequencer.note.PitchRange
import java.util.TreeMap
import kotlin.Pair
import kotlin.math.abs

class CommonPlay(private val factoryLine: FactoryLine,
                 private val samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?,
                 private val fullChordList: TreeMap<BarChaser, Pair<ChordInfor, SparseArray<PlayInfor>>>?) {
    /**
     * Last pitch sent; a slur end measures its bend from it and releases it.
     */
    private var preBaseNote = 0
    /**
     * Running base value handed to NoteFinder and replaced by its second result on every call.
     */
    private var preBaseBass = 28
    /**
     * A bent slur note is released this many ticks before noteOffTick, ahead of the pitch-bend
     * reset at noteOffTick.
     */
    private val adjustTick = 2;
    private val noteFinder = NoteFinder()
    /**
     * Notes started under a "del" rhythm whose note-off waits for a later call.
     */
    private val notesForDelay= arrayListOf<Int>()

    fun singleLinePlay(channel: Int, degree: Int, chordInfor: ChordInfor, velocity: Int, tech: Int,
                       noteOnTick: Long, noteOnTime: Long, noteOffTick: Long, noteOffTime: Long, barChaser: BarChaser, octave: Int) {
        val keyForInstrument = getKeyForInstrument(channel, barChaser, chordInfor, degree, preBaseBass, octave)
        val note = keyForInstrument[0]
        preBaseBass = keyForInstrument[1]
        // A failed lookup returns 0, so such a note, like any pitch below 12, sends nothing and
        // leaves preBaseNote unchanged.
        if(note < 12 ) { return }
        val finalNote = RhinoUtil.limitFinalNoteRange(channel,note)
        // Under a "del" rhythm only the note-on is sent, and the note is kept so that a later call
        // can end it.
        if (chordInfor.rhythm.contains("del") && chordInfor.dynamic != "after"){
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote, velocity, 0)
            notesForDelay.add(finalNote)
            preBaseNote = finalNote
            return
        }
        // Held notes are released 4 ticks before the new note starts; while the dynamic is "after"
        // they stay held and nothing new plays.
        if (notesForDelay.size > 0){
            if(chordInfor.dynamic == "after"){ return }
            for (delayNote in notesForDelay){
                Sequencer.EVENT.send(Type.Off, noteOnTick - (4), noteOnTime - (4)* TIME_PER_TICK, channel, delayNote, 0, 0)
            }
            notesForDelay.clear()
        }

        var keyShift = finalNote - preBaseNote
        // A slur start sends no note-off; the slur-end call releases it through preBaseNote.
        if(tech == Tech.SLUR_START){
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote, velocity, 0)
        } else if (tech == Tech.SLUR_END){
            // Within an octave the held note is bent instead of retriggered. For example,
            // preBaseNote 40 and finalNote 43 give keyShift 3 and a bend to PitchRange.flat + 3 ×
            // PitchRange.semitone, which returns to flat at noteOffTick.
            if(abs(keyShift) <= 12){
                keyShift = keyShift * PitchRange.semitone
                Sequencer.EVENT.send(Type.PitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.flat + keyShift)
                Sequencer.EVENT.send(Type.Off, noteOffTick - adjustTick, noteOffTime-adjustTick * TIME_PER_TICK, channel, preBaseNote, 0, 0)
                Sequencer.EVENT.send(Type.PitchBand, noteOffTick, noteOffTime, channel, 0, 0, PitchRange.flat)
            }else{
                // Jumps wider than 12 semitones end the old note and play the new one plainly at
                // once.
                Sequencer.EVENT.send(Type.Off, noteOnTick, noteOnTime, channel, preBaseNote, 0, 0)
                Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote, velocity, 0)
                Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote, 0, 0)
            }
        } else{
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote, velocity, 0)
            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote, 0, 0)
        }

        preBaseNote = finalNote
    }

    private fun getKeyForInstrument(channel: Int, barChaser: BarChaser, chordInfor: ChordInfor, degree: Int, preBaseNum: Int, octave: Int): IntArray {
        var note = 0
        var baseBass = preBaseNum
        // Removes one Degree.degreeDivider toward zero: degreeDivider + 3 becomes 3 and
        // -degreeDivider - 3 becomes -3.
        val finalDegree = if(degree >= Degree.degreeDivider){degree - Degree.degreeDivider}else if (degree <= -Degree.degreeDivider){degree + Degree.degreeDivider}else{degree}
        // degrees of 100 and above follow the first key of the next bar, shifted by the remainder
        if(abs(finalDegree) >= 100){
            var chaser = barChaser
            // Walks forward bar by bar, wrapping to the first bar after the last, for at most
            // Channel.range steps. It stops at the first bar whose first key is below 100; if none
            // is found, note stays 0.
            finder@ for (i in Channel.range){
                val nextBarChaser: BarChaser
                val nextChordInfor: ChordInfor
                val nextPlayKey: SparseArray<PlayInfor>?
                if(factoryLine == FactoryLine.PLAY_SAMPLE){
                    // PLAY_SAMPLE keeps the current chord, while other lines take the next bar's
                    // chord and fall back to the current one.
                    nextBarChaser = samplePattern?.higherKey(chaser) ?: samplePattern?.firstKey() ?: return intArrayOf(0, 28)
                    nextChordInfor = chordInfor
                    nextPlayKey = samplePattern?.get(nextBarChaser)
                }else{
                    nextBarChaser = fullChordList?.higherKey(chaser) ?: fullChordList?.firstEntry()?.key ?: return intArrayOf(0, 28)
                    nextChordInfor = fullChordList?.get(nextBarChaser)?.first ?: chordInfor
                    nextPlayKey = fullChordList?.get(nextBarChaser)?.second
                }
                // A missing map, bar or key returns note 0, which singleLinePlay then skips.
                val theKey = nextPlayKey?.keyAt(0) ?: return intArrayOf(0, 28)
                val theOctave = nextPlayKey.get(theKey).octave
                if(abs(theKey) < 100){
                    val noteArray = noteFinder.degreeToNote(channel, nextChordInfor, theKey, baseBass, theOctave)
                    val oriNote = noteArray[0]
                    baseBass = noteArray[1]
                    // The shift is abs(finalDegree) - 100, and shifts of 6 to 11 drop an octave:
                    // 103 adds 3, 107 adds -5.
                    val shift = abs(finalDegree) - 100
                    note = oriNote + if(shift >= 6 && shift < 12){shift - 12} else {shift}
                    // Raises the borrowed pitch an octave when the requested octave is above that
                    // key's own octave.
                    if(octave > theOctave){ note+=12}
                    break@finder
                }
                chaser = nextBarChaser
            }
        }else{
            val noteArray = noteFinder.degreeToNote(channel, chordInfor, finalDegree, baseBass, octave)
            note = noteArray[0]
            baseBass = noteArray[1]
        }
        return intArrayOf(note, baseBass)
    }

}
