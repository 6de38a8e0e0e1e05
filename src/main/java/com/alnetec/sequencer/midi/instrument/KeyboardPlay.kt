/*
 * Turns one keyboard play instruction into note, pedal and pitch-bend events sent through
 * Sequencer.EVENT. keyboardCorePlay routes by degree: single lines go to CommonPlay, CHORD plays
 * the whole voicing at once, PEDAL sends a controller press and release, and the rest pick one
 * voice for an arpeggio. Chord and arpeggio both take their notes from keyboardTechAndVoice, which
 * voices the chord toward topNote and applies any semitone shift the tech asks for. notesForDelay
 * keeps "del" notes sounding across calls until a later chord call ends them.
 */
package com.alnetec.sequencer.midi.instrument

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.note.PitchRange
import com.alnetec.sequencer.voicing.KeyVoicing
import java.util.Random
import java.util.TreeMap

class KeyboardPlay(factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?, fullChordList: TreeMap<BarChaser, Pair<ChordInfor, SparseArray<PlayInfor>>>?) {
    private val commonPlay: CommonPlay = CommonPlay(factoryLine,samplePattern, fullChordList)
    private val keyVoicing = KeyVoicing()
    private val random = Random()
    /**
     * Note numbers started by a "del" chord and not yet ended. The list persists between calls and
     * is cleared only by chordPlay.
     */
    private val notesForDelay = mutableListOf<Int>()

    fun keyboardCorePlay(
        channel: Int,
        degree: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        topNote:Int,
        velocity: Int,
        tech: Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long,
        barChaser: BarChaser,
        octave: Int,
    ) {
        // Degrees below CHORD are single-line notes. Arpeggio receives every degree other than
        // CHORD and PEDAL, whether it is above or between them.
        if(degree < Degree.CHORD){
            commonPlay.singleLinePlay(channel,degree,chordInfor,velocity,tech,noteOnTick,noteOnTime,noteOffTick,noteOffTime,barChaser,octave)
        }else if(degree == Degree.CHORD){
            chordPlay(channel, chordInfor, voicing, topNote, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
        } else if(degree == Degree.PEDAL){
            // Chooses the standard MIDI pedal controller: 67 for soft, 66 for sostenuto, and 64
            // (sustain) otherwise. The pedal is pressed with 127 at the note-on tick and released
            // with 0 at the note-off tick.
            val technode = when(tech){
                Tech.PEDAL_SOFT-> 67
                Tech.PEDAL_SOSTENUTO-> 66
                else-> 64
            }
            Sequencer.EVENT.send(Type.Pedal, noteOnTick, noteOnTime, channel, technode, 127,0)
            Sequencer.EVENT.send(Type.Pedal, noteOffTick, noteOffTime, channel, technode, 0,0)
        }else{
            arpeggio(channel, degree, chordInfor, voicing, topNote, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
        }
    }

    private fun keyboardTechAndVoice(chordInfor: ChordInfor, voicing: Int, topNote:Int, tech: Int): IntArray {
        val backChord = keyVoicing.dispatchVoicing(chordInfor, voicing, topNote)
        return when(tech){
            Tech.W_BELOW-> keyVoicing.transpose(backChord,-2)
            Tech.H_BELOW-> keyVoicing.transpose(backChord,-1)
            Tech.H_ABOVE-> keyVoicing.transpose(backChord,1)
            Tech.W_ABOVE-> keyVoicing.transpose(backChord,2)
            else-> backChord
        }
    }

    private fun chordPlay(
        channel: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        topNote:Int,
        velocity: Int,
        tech: Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        val backChord = keyboardTechAndVoice(chordInfor, voicing, topNote , tech)
        // Only entries of 12 or more are played, so muted or very low voicing entries are skipped.
        // Unlike the guitar paths, the velocity gets no random jitter.
        backChord.forEachIndexed { _, note ->
            if(note>=12){
                val finalNote = RhinoUtil.limitFinalNoteRange(channel,note)
                // Uses the same delay protocol as the guitar. An "after" dynamic with pending
                // notes leaves chordPlay through the inline lambda, so no further notes of this
                // chord sound.
                if(chordInfor.rhythm.contains("del") && chordInfor.dynamic != "after" ){
                    Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote,velocity,0)
                    notesForDelay.add(finalNote)
                }else{
                    if(notesForDelay.size>0){
                        if(chordInfor.dynamic == "after"){
                            return
                        }else{
                            notesForDelay.forEach {
                                Sequencer.EVENT.send(Type.Off, noteOnTick - 4, noteOnTime - Timing.TIME_PER_TICK * 4, channel, it,0,0)
                            }
                            notesForDelay.clear()
                        }
                    }
                    // Slide ends only reset the bend and send a note-off. Slide starts bend the
                    // pitch and send a note-on without an off, so the two calls have to come in
                    // pairs to close the note.
                    when(tech){
                        Tech.H_UP_SLIDE_END, Tech.H_DOWN_SLIDE_END-> {
                            Sequencer.EVENT.send(Type.PitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.flat)
                            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote,0, 0)
                        }
                        Tech.H_UP_SLIDE_START-> {
                            Sequencer.EVENT.send(Type.PitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.down_1)
                            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote,velocity,0)
                        }
                        Tech.H_DOWN_SLIDE_START-> {
                            Sequencer.EVENT.send(Type.PitchBand, noteOnTick, noteOnTime, channel, 0, 0, PitchRange.up_1)
                            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote,velocity,0)
                        }
                        else-> {
                            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, finalNote,velocity,0)
                            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote,0, 0)
                        }
                    }
                }
            }
        }
    }

    private fun arpeggio(
        channel: Int,
        degree: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        topNote:Int,
        velocity: Int,
        tech: Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        val backChord = keyboardTechAndVoice(chordInfor, voicing, topNote ,tech)
        // The voice numbers count down the voicing array: V1 reads entry 4 and V5 reads entry 0.
        // Any other degree gets MUTE.
        val finalNote = when(degree){
            Degree.CHORD_V1-> backChord[4]
            Degree.CHORD_V2-> backChord[3]
            Degree.CHORD_V3-> backChord[2]
            Degree.CHORD_V4-> backChord[1]
            Degree.CHORD_V5-> backChord[0]
            else -> KeyVoicing.MUTE
        }

        // Values under 12 produce no event. Arpeggio notes bypass notesForDelay and the slide
        // handling; the tech only affects them through transposition.
        if(finalNote < 12) return
        val tempVelocity = velocity + random.nextInt(5)
        val tempFinalNote = RhinoUtil.limitFinalNoteRange(channel,finalNote)
        Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, tempFinalNote,tempVelocity,0)
        Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, tempFinalNote,0, 0)
    }
}
