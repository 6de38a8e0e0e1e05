/*
 * Turns one MIDI file into a step pattern for a single channel. midToLoop reads the stream, fills
 * loopInfor from the first track holding at least ten events, and snaps each note-on to the loop's
 * grid through getBarChaser. Steps land in samplePattern, a TreeMap ordered by BarComparator that
 * holds one SparseArray of PlayInfor per step, keyed by pitch.
 */
package com.alnetec.sequencer.midi

import android.util.SparseArray
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.rhythm.Duration
import com.pdrogfer.mididroid.MidiFile
import com.pdrogfer.mididroid.event.ChannelEvent
import com.pdrogfer.mididroid.event.NoteOn
import com.pdrogfer.mididroid.event.meta.MetaEvent
import com.pdrogfer.mididroid.event.meta.Tempo
import com.pdrogfer.mididroid.event.meta.TimeSignature
import com.pdrogfer.mididroid.event.meta.TrackName
import java.io.IOException
import java.io.InputStream
import java.util.TreeMap
import kotlin.random.Random

/**
 * converte Midi file to SamplePattern
 */
class MidiParser {
    private var barComparator = BarComparator()
    /**
     * Nothing in this class clears the map, so a second midToLoop on the same parser adds to the
     * first file's steps.
     */
    var samplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)

    /**
     * Ticks per beat of the file being read; midToLoop sets it before getBarChaser rescales ticks
     * to 480.
     */
    private var inputResolution = Timing.RESOLUTION
    private val basicDuraDrum = 40

    /**
     * With 4 beats and subdivision 4, gridTick is 120: tick 250 rounds to 240 and tick 300 to 360,
     * which maps to bar 1, beat 1, tick 360 within the beat.
     */
    private fun getBarChaser(loopInfor: LoopInfor, tick: Long): BarChaser? {
        val ticksPerBeat = Timing.RESOLUTION
        var posTick = tick
        // At 96 ticks per beat the coefficient is 5, so tick 96 becomes 480.
        val coefficient = ticksPerBeat / inputResolution.toFloat()
        if(coefficient != 1f){
            posTick = (coefficient * posTick).toLong()
        }
        val gridTick = ticksPerBeat / loopInfor.subdivision
        val midTick = posTick % gridTick
        var roffTick: Int = midTick.toInt()
        // Remainders under half a grid step round down to the earlier line; half a step or more
        // rounds up to the next one.
        if(roffTick > 0 && roffTick < gridTick / 2) roffTick = 0
        if(roffTick > (gridTick / 2 - 1)) roffTick = gridTick

        posTick += (roffTick - midTick)
        val ticksPerBar = loopInfor.beatNum * ticksPerBeat
        val posBar = (posTick + 1).toInt() / ticksPerBar + 1
        val posBeat = ((((posTick + 1) % ticksPerBar) / ticksPerBeat) + 1).toInt()
        val tickOnBeat = (posTick - (posBar-1) * loopInfor.beatNum * ticksPerBeat - (posBeat-1) * ticksPerBeat).toInt()

        // A position off the 20-tick grid or past sampleBar gives null, and midToLoop skips that
        // note.
        return if (tickOnBeat % Timing.MIN_CYCLE_TICK == 0 && posBar <= loopInfor.sampleBar) {
            BarChaser(posBar, posBeat, tickOnBeat)
        } else{ null }
    }

    fun midToLoop(channel: Int, loopInfor: LoopInfor, inputStream: InputStream): Pair<LoopInfor, TreeMap<BarChaser, SparseArray<PlayInfor>>> {
        var midiFile: MidiFile? = null
        try {
            midiFile = MidiFile(inputStream)
        } catch (e: IOException) {
            System.err.println(e)
            throw e
        }
        // A file that cannot be parsed throws its IOException above, to the caller.
        inputResolution = midiFile?.resolution ?: Timing.RESOLUTION
        val size = midiFile?.trackCount ?: 16
        for (t in 0 until size) {
            val track = if (midiFile == null) { throw NullPointerException() } else { midiFile.tracks[t] }
            if (track.eventCount < 10){ continue }

            val events = track.events
            // The time signature is read first, so the bars are counted in the file's beats.
            (events.firstOrNull { it is TimeSignature } as TimeSignature?)?.let { loopInfor.beatNum = it.numerator }
            val maxTick = events.last().tick + 1
            // At 480 ticks per beat in 4/4 a bar is 1920 ticks: maxTick 3841 leaves 1 tick over,
            // under a beat, so sampleBar is 2, while 4500 rounds up to 3.
            val overflowUnderBeat =
                (maxTick % (loopInfor.beatNum * inputResolution) < inputResolution)
            loopInfor.sampleBar = if(overflowUnderBeat) maxTick.toInt() / (loopInfor.beatNum * inputResolution)
            else maxTick.toInt() / (loopInfor.beatNum * inputResolution) + 1

            for (e in events) {
                if (e is MetaEvent) {
                    // Types 3, 81 and 88 are the standard MIDI track name, set tempo and time
                    // signature meta events.
                    when (e.type) {
                        3 -> {
                            loopInfor.loopName = (e as TrackName).trackName
                        }
                        81 -> {
                            loopInfor.bpm = (e as Tempo).bpm.toInt()
                        }
                        88 -> {
                            loopInfor.beatNum = (e as TimeSignature).numerator
                        }
                    }
                } else if (e is ChannelEvent) {
                    if (e is NoteOn) {
                        val barChaser = getBarChaser(loopInfor, e.tick) ?: continue
                        var velocity =
                            e.velocity + Random.nextInt(5) - 2
                        if(velocity > 127) velocity = 127
                        if(velocity > 5) {
                            val pitch = e.noteValue
                            var notesOnStep = samplePattern[barChaser]
                            if (notesOnStep == null) {
                                notesOnStep = SparseArray()
                            }
                            // A first hit lasts 40 ticks on the drum channel and Duration.d_16
                            // elsewhere.
                            if (notesOnStep[pitch] == null) {
                                notesOnStep.put(pitch, if (channel == Channel.drum) {
                                    PlayInfor(velocity, basicDuraDrum, 0, 0, 0, 0)
                                } else {
                                    PlayInfor(velocity, Duration.d_16, 0, 0, 0, 0)
                                })
                                samplePattern[barChaser] = notesOnStep
                            } else {
                                val playInfor = notesOnStep[pitch]
                                if(playInfor != null){
                                    // A repeated hit keeps the louder velocity.
                                    if(velocity < playInfor.velocity){
                                        velocity = playInfor.velocity
                                    }
                                    // repeated hits on the same drum step cycle through techniques
                                    val newTech = when(playInfor.tech){
                                        Tech.TECH_NONE -> {Tech.DRUM_FLAM}
                                        Tech.DRUM_FLAM -> {Tech.DRUM_RUFF}
                                        Tech.DRUM_RUFF -> {Tech.DRUM_ROLL}
                                        else -> {Tech.DRUM_FLAM}
                                    }
                                    // Non-drum entries are simply replaced by a fresh
                                    // Duration.d_16 entry.
                                    notesOnStep.put(pitch, if (channel == Channel.drum) {
                                        PlayInfor(velocity, basicDuraDrum, 0, 30, newTech, 0)
                                    } else {
                                        PlayInfor(velocity, Duration.d_16, 0, 0, 0, 0)
                                    })
                                    samplePattern[barChaser] = notesOnStep
                                }
                            }
                        }
                    }
                }
            }
            // Returns inside the loop, so tracks after the first accepted one are never read.
            return Pair(loopInfor, samplePattern)
        }
        // Reached only when every track has fewer than ten events.
        return Pair(loopInfor, samplePattern)
    }

}
