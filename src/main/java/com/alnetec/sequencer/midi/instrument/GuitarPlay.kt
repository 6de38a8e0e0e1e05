/*
 * Turns one guitar play instruction into timed note, pitch-bend and note-off events sent through
 * Sequencer.EVENT. guitarCorePlay picks the path by degree: low degrees go to CommonPlay as single
 * lines, stroke degrees strum a six-entry voicing, and the remaining degrees pluck one note from
 * it. Both stroke and pluck first get the voicing from guitarTechAndVoice, which also applies any
 * transposition the tech asks for. notesForDelay carries state from one call to the next: "del"
 * rhythms start notes without ending them, and a later call ends them.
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
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.note.PitchRange
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Subdivision
import com.alnetec.sequencer.voicing.GuitarVoicing
import java.util.Random
import java.util.TreeMap

/**
 * Each instance builds its own CommonPlay from the same constructor arguments, so single-line
 * degrees use that shared pattern and chord data.
 */
class GuitarPlay(factoryLine: FactoryLine, samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>?, fullChordList: TreeMap<BarChaser, Pair<ChordInfor, SparseArray<PlayInfor>>>?) {
    private val commonPlay: CommonPlay = CommonPlay(factoryLine, samplePattern, fullChordList)
    private val guitarVoicing = GuitarVoicing()
    private val noteHandler = NoteHandler()
    private val random = Random()
    /**
     * Holds the final note numbers that a "del" rhythm started but did not end. It lives across
     * calls and is cleared only when a later non-"del" call sends their note-offs.
     */
    private val notesForDelay = mutableListOf<Int>()

    fun guitarCorePlay(
        channel: Int,
        degree: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        velocity: Int,
        duration:Int,
        tech:Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long,
        barChaser: BarChaser,
        octave: Int,
        strokeDown:Boolean,
    ) {
        // The order of the checks relies on Degree constants sorting as single-line values <
        // STROKE range < PLUCK_P and above. Reordering the constants would send degrees down the
        // wrong path.
        if(degree < Degree.STROKE){
            commonPlay.singleLinePlay(channel,degree,chordInfor,velocity,tech,noteOnTick,noteOnTime,noteOffTick,noteOffTime,barChaser,octave)
        }else if(degree<Degree.PLUCK_P){
            stroke(channel, degree, chordInfor, voicing, velocity, duration, strokeDown, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)

        }else{
            pluck(channel, degree, chordInfor, voicing, velocity, tech, noteOnTick, noteOnTime, noteOffTick, noteOffTime)
        }
    }

    private fun guitarTechAndVoice(chordInfor: ChordInfor, voicing: Int, tech: Int): IntArray {
        // If dispatchVoicing gives null, all six entries fall back to MUTE. Every later lookup can
        // then index 0..5 without a null check.
        val backChord = guitarVoicing.dispatchVoicing(chordInfor, voicing)?:intArrayOf(GuitarVoicing.MUTE, GuitarVoicing.MUTE, GuitarVoicing.MUTE, GuitarVoicing.MUTE, GuitarVoicing.MUTE, GuitarVoicing.MUTE)
        // The W/H techs shift the whole voicing by -2, -1, +1 or +2 semitones. Every other tech
        // returns the voicing unchanged.
        return when(tech){
            Tech.W_BELOW-> guitarVoicing.transpose(backChord,-2)
            Tech.H_BELOW-> guitarVoicing.transpose(backChord,-1)
            Tech.H_ABOVE-> guitarVoicing.transpose(backChord,1)
            Tech.W_ABOVE-> guitarVoicing.transpose(backChord,2)
            else-> backChord
        }
    }

    /**
     * Returns true only when tick falls in one of the fixed inclusive windows for the subdivision.
     * For eighths (straight or triplet) the windows are 0..120 and 360..480. For sixteenths they
     * are 0..60, 180..300 and 420..480. For example, tick 200 gives false for eighths and true for
     * sixteenths. Any other subdivision gives false.
     */
    fun checkStroke(subdivision: Int, tick:Int):Boolean{
        return when(subdivision){
            Subdivision.eight, Subdivision.eight_tri -> {
                when {
                    tick in 0..120 -> true
                    tick in 360..480 -> true
                    else -> false
                }
            }
            Subdivision.sixteen, Subdivision.sixteen_tri -> {
                when {
                    tick in 0..60 -> true
                    tick in 180..300 -> true
                    tick in 420..480 -> true
                    else -> false
                }
            }
            else -> false
        }
    }

    fun stroke(
        channel: Int,
        degree: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        velocity: Int,
        duration:Int,
        strokeDown:Boolean,
        tech:Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long
    ) {
        val backChord = guitarTechAndVoice(chordInfor, voicing, tech)
        // STROKE_HIGH mutes entries 0–2 and STROKE_LOW mutes entries 4–5, so only part of the
        // voicing is strummed. Other stroke degrees keep all six entries.
        when(degree){
            Degree.STROKE_HIGH-> {
                backChord[0] = GuitarVoicing.MUTE
                backChord[1] = GuitarVoicing.MUTE
                backChord[2] = GuitarVoicing.MUTE
            }
            Degree.STROKE_LOW-> {
                backChord[4] = GuitarVoicing.MUTE
                backChord[5] = GuitarVoicing.MUTE
            }
        }
        // Sets the spacing between strummed strings. Longer durations give a wider step, and
        // softer velocities widen it further. For example, a duration above d_8 but not above d_4
        // gives 4, and velocity 70 adds 1, for 5. Velocity above 110 subtracts 1, and 90..110
        // leaves the step unchanged.
        val strokeMultiply = when {
            duration > Duration.d_4 -> 5
            duration > Duration.d_8 -> 4
            duration > Duration.d_16 -> 3
            duration > Duration.d_32 -> 2
            else -> 1
        }.let {
            when {
                velocity > 110 -> it - 1
                60 < velocity && 89 >= velocity -> it + 1
                60 >= velocity -> it + 2
                else -> it
            }
        }

        // The strum walks the copy in order, so reversing it for an upstroke makes the last entry
        // sound first.
        val tempChord = backChord.copyOf()
        if(!strokeDown){
            tempChord.reverse()
        }
        var tempVelocity = velocity
        var tempOnTick = noteOnTick
        var tempOnTime = noteOnTime
        // The onset offsets add up, because each sounding entry adds index × strokeMultiply to the
        // previous onset. With a step of 3 and all six entries sounding, the offsets are 0, 3, 9,
        // 18, 30 and 45 ticks. Muted entries (negative) are skipped but still count toward later
        // indexes.
        tempChord.forEachIndexed { index, note ->
            if(note>=0){
                val times = index * strokeMultiply
                val finalTime = times * Timing.TIME_PER_TICK
                // Velocity drifts from string to string: each sounding note loses strokeMultiply
                // and gains 0–4 at random, so long strums fade unevenly.
                tempVelocity = tempVelocity.minus(strokeMultiply).plus( random.nextInt(5))
                // Techs 203 and 207 get no strum offset.
                if(tech != Tech.H_UP_SLIDE_END && tech != Tech.H_DOWN_SLIDE_END){
                    tempOnTick+=times
                    tempOnTime +=finalTime
                }
                val finalNote = RhinoUtil.limitFinalNoteRange(channel,note)
                // For a "del" rhythm whose dynamic is not "after", notes are started with no
                // note-off and remembered in notesForDelay.
                if(chordInfor.rhythm.contains("del") && chordInfor.dynamic != "after" ){
                    Sequencer.EVENT.send(Type.On, tempOnTick, tempOnTime, channel, finalNote,tempVelocity,0)
                    notesForDelay.add(finalNote)
                }else{
                    if(notesForDelay.size>0){
                        if(chordInfor.dynamic == "after"){
                            // forEachIndexed is inline, so this return leaves stroke entirely. The
                            // remaining strings get no events, and the pending notes stay in
                            // notesForDelay.
                            return
                        }else{
                            notesForDelay.forEach {
                                // Pending notes end 4 ticks before the current onset, with the
                                // time moved back by the same 4 ticks, so they stop just before
                                // the new chord.
                                Sequencer.EVENT.send(Type.Off, tempOnTick - 4, tempOnTime - Timing.TIME_PER_TICK * 4, channel, it,0,0)
                            }
                            notesForDelay.clear()

                        }

                    }
                    // The slide-start techs bend the pitch, then send a note-on with no note-off.
                    // The slide-end techs reset the bend and send only the note-off. A plain tech
                    // sends a full on/off pair.
                    when(tech){
                        Tech.H_UP_SLIDE_START-> {
                            Sequencer.EVENT.send(Type.PitchBand, tempOnTick, tempOnTime, channel, 0, 0, PitchRange.down_1)
                            Sequencer.EVENT.send(Type.On, tempOnTick, tempOnTime, channel, finalNote,tempVelocity,0)
                        }
                        Tech.H_UP_SLIDE_END, Tech.H_DOWN_SLIDE_END-> {
                            Sequencer.EVENT.send(Type.PitchBand, tempOnTick, tempOnTime, channel, 0, 0, PitchRange.flat)
                            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote,0, 0)
                        }
                        Tech.H_DOWN_SLIDE_START-> {
                            Sequencer.EVENT.send(Type.PitchBand, tempOnTick, tempOnTime, channel, 0, 0, PitchRange.up_1)
                            Sequencer.EVENT.send(Type.On, tempOnTick, tempOnTime, channel, finalNote,tempVelocity,0)
                        }

                        else-> {
                            Sequencer.EVENT.send(Type.On, tempOnTick, tempOnTime, channel, finalNote,tempVelocity,0)
                            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, finalNote,0, 0)
                        }
                    }

                }
            }
        }
    }

    private fun pluck(
        channel: Int,
        degree: Int,
        chordInfor: ChordInfor,
        voicing: Int,
        velocity: Int,
        tech:Int,
        noteOnTick: Long,
        noteOnTime: Long,
        noteOffTick: Long,
        noteOffTime: Long,
    ) {
        val backChord = guitarTechAndVoice(chordInfor, voicing, tech)
        // Pluck picks a single note per degree. PLUCK_A, PLUCK_M and PLUCK_I each read entries
        // 5/4/3 while entry 5 sounds, and entries 4/3/2 when it is muted. An unknown degree yields
        // 0.
        val finalNote = when(degree){
            Degree.PLUCK_5-> {
                // The note is based on noteHandler's number for the root, called with 40. Aug or
                // s5 qualities keep that number. Dim and half-diminished qualities go down 6,
                // others down 5, and a result below 40 is raised an octave. For example, 43 − 5 =
                // 38 is raised to 50.
                val myRoot = noteHandler.rootToNum(chordInfor.root, 40)
                if(chordInfor.quality.contains("aug") || chordInfor.quality.contains("s5")){
                    myRoot
                }else if(chordInfor.quality.contains("dim") || chordInfor.quality.contains("mi_7_b5") || chordInfor.quality.contains("mi_9_b5")){
                    myRoot.minus(6).let {
                        if(it>=40) it else it+12
                    }
                }else{
                    myRoot.minus(5).let {
                        if(it>=40) it else it+12
                    }
                }
            }
            Degree.PLUCK_P -> {
                // Takes the first sounding entry among 0–2. If all three are muted, it keeps entry
                // 2, which is then negative.
                var thisNote = backChord[2]
                for( i in 0..2){
                    if( backChord[i] >= 0){
                        thisNote = backChord[i]
                        break
                    }
                }
                thisNote
            }
            Degree.PLUCK_A-> {
                when{
                    backChord[5]>=0-> backChord[5]
                    else-> backChord[4]
                }
            }

            Degree.PLUCK_M-> {
                when{
                    backChord[5]>=0-> backChord[4]
                    else-> backChord[3]
                }
            }
            Degree.PLUCK_I-> {
                when{
                    backChord[5]>=0-> backChord[3]
                    else-> backChord[2]
                }
            }

            else-> 0
        }
        val tempVelocity = velocity + random.nextInt(5)
        val tempFinalNote = RhinoUtil.limitFinalNoteRange(channel,finalNote)
        // Uses the same delayed-note handling as stroke. Here the early return only skips this
        // single pluck.
        if(chordInfor.rhythm.contains("del") && chordInfor.dynamic != "after" ){
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, tempFinalNote,tempVelocity,0)
            notesForDelay.add(tempFinalNote)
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
            Sequencer.EVENT.send(Type.On, noteOnTick, noteOnTime, channel, tempFinalNote,tempVelocity,0)
            Sequencer.EVENT.send(Type.Off, noteOffTick, noteOffTime, channel, tempFinalNote,0, 0)
        }
    }
}
