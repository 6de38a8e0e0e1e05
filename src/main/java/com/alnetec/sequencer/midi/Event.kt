package com.alnetec.sequencer.midi

import com.alnetec.rhino.Channel
import com.alnetec.sequencer.note.PitchRange
import com.pdrogfer.mididroid.MidiTrack
import com.pdrogfer.mididroid.event.ChannelEvent
import com.pdrogfer.mididroid.event.NoteOff
import com.pdrogfer.mididroid.event.NoteOn
import com.pdrogfer.mididroid.event.PitchBend
import com.pdrogfer.mididroid.event.meta.TimeSignature
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Track each note event need be stored and played back.
 */
class Event {
    lateinit var bassTrack: MidiTrack
    lateinit var keyTrack: MidiTrack
    lateinit var guitarTrack: MidiTrack
    lateinit var drumTrack: MidiTrack
    lateinit var tempoTrack: MidiTrack
    /**
     * Every live event is scheduled on this pool, whose one thread plays them in time order.
     */
    var eventExecutor = ScheduledThreadPoolExecutor(1)
    /**
     * When true, send writes events into the MidiTracks. When false, it schedules native playback
     * calls.
     */
    var EXPORT = false
    private var eventStartTime: Long = 0
    private val tickNoteOff = 4
    private val tickPitchOff = 1

    /**
     * Create new tempo, guitar, bass, keyboard and drum tracks.
     */
    fun makeNewTracks() {
        tempoTrack = MidiTrack()
        guitarTrack = MidiTrack()
        bassTrack = MidiTrack()
        keyTrack = MidiTrack()
        drumTrack = MidiTrack()
    }

    /**
     * Store the start time of the player, used to schedule the following events.
     * @param playerStartTime the start time need to be stored
     */
    fun setStartTime(playerStartTime: Long) {
        eventStartTime = playerStartTime
    }
    
    /**
     * Send a certain type of note event to the sequencer.
     * @param note the note type need to be send.
     * @param tick the time in tick form to check whether this is the tick position
     * @param time the time in microseconds.
     * @param chan the channel the event need to send to.
     * @param key the pitch of the note by this specific event.
     * @param velo the velocity of the note by this specific event.
     * @param pitch used for pitch bending event.
     */
    fun send(note: Type, tick: Long, time: Long, chan: Int, key: Int, velo: Int, pitch: Int) {
        //Just happened Onset event, the Offset event will happens rapidly, within time period.
        var timeOffset: Long = 0
        // Off events and pedal releases are moved 4 ticks earlier. An Off at tick 100 lands on tick
        // 96, and its time moves back by 4 * TIME_PER_TICK.
        if (note == Type.Off) {
            timeOffset = tickNoteOff.toLong()
        } else if (note == Type.Pedal && velo < 64) {
            timeOffset = tickNoteOff.toLong() //should be the same as Off signal.
        } else if (note == Type.PitchBand && pitch == PitchRange.flat) {
            timeOffset = tickPitchOff.toLong()
        }

        val newTick = tick - timeOffset
        val newTime = time - timeOffset * Timing.TIME_PER_TICK
        // An event shifted before tick 0 is dropped, both for export and for playback.
        if (newTick < 0) {
            return
        }
        if (EXPORT) {

            // Channels without a track (any channel but 0, 1, 2 or 9) are ignored on export.
            val midiTrack = getMidiTrack(chan) ?: return

            try {
                when (note) {
                    Type.Off -> midiTrack.insertEvent(NoteOff(newTick, chan, key, 0))
                    Type.On -> midiTrack.insertEvent(NoteOn(newTick, chan, key, velo))
                    Type.PitchBand -> {
                        val pitchBend = PitchBend(newTick, chan, 0, 64)
                        pitchBend.bendAmount = pitch
                        midiTrack.insertEvent(pitchBend)
                    }
                    // Type 11 is a MIDI control change. Here key is the controller number and velo
                    // is its value.
                    Type.Pedal -> midiTrack.insertEvent(ChannelEvent(newTick, 11, chan, key, velo))
                    // Controller 123 is All Notes Off and controller 120 is All Sound Off.
                    Type.AllNoteOff -> midiTrack.insertEvent(ChannelEvent(newTick, 11, chan, 123, 0))
                    Type.AllSoundOff -> midiTrack.insertEvent(ChannelEvent(newTick, 11, chan, 120, 0))
                    Type.Remove -> {
                        val events = midiTrack.events
                        val iter = events.iterator()
                        while (iter.hasNext()) {
                            val e = iter.next()
                            //Note off events after the starting point need to be removed
                            val eventTick = e.tick
                            // Matching is by class simple name. Only NoteOff events after newTick
                            // are removed, and any event type not named "NoteOff" stays.
                            if (e.javaClass.simpleName == "NoteOff" && eventTick > newTick) {
                                iter.remove()
                            }
                        }
                    }
                    Type.TimeSig -> {
                        // velo is used as the numerator. The denominator is fixed at 4. The event
                        // goes on tempoTrack, not on the channel's track.
                        tempoTrack.insertEvent(TimeSignature(newTick, 0, velo, 4, 24, 8))
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                RhinoUtil.viewRhinoError(e)
            }

        } else {

            try {
                val send = Runnable {
                    when (note) {
                        Type.On -> noteOn(chan, key, velo)
                        Type.Off -> noteOff(chan, key)
                        Type.PitchBand -> pitchBend(chan, pitch)
                        Type.Pedal -> pedalControl(chan, key, velo)
                        Type.AllNoteOff -> allNoteOff(chan)
                        Type.AllSoundOff -> allSoundOff(chan)
                        else -> {
                        }
                    }
                }
                // The delay is the event time minus the time already elapsed since setStartTime. A
                // delay already past gives a negative value, which the executor runs at once.
                val nextTime = newTime - (Timing.systemMicroTime() - eventStartTime)
                eventExecutor.schedule(send, nextTime, TimeUnit.MICROSECONDS)
            } catch (e: Exception) {
                RhinoUtil.viewRhinoError(e)
            }

        }
    }

    /**
     * Map a channel to its track, or null for channels without a track.
     */
    private fun getMidiTrack(chan: Int): MidiTrack? {
        return when(chan) {
            Channel.bass -> { bassTrack }
            Channel.key -> { keyTrack }
            Channel.guitar -> { guitarTrack }
            Channel.drum -> { drumTrack }
            else -> { null }
        }
    }

    /**
     * Clamp the velocity to the MIDI range 0..127.
     */
    fun limitVelocity(velocity: Int): Int {
        var newNumber = velocity
        // For example, -5 becomes 0, 200 becomes 127, and 64 is kept.
        if (newNumber < 0) newNumber = 0 else if (newNumber > 127) newNumber = 127
        return newNumber
    }
    /**
     * The functions below are native methods implemented in the NDK library.
     */
    external fun noteOn(channel: Int, key: Int, velocity: Int)
    external fun noteOff(channel: Int, key: Int)
    private external fun pitchBend(channel: Int, value: Int)
    private external fun pedalControl(channel: Int, number: Int, value: Int)
    private external fun allNoteOff(channel: Int)
    external fun allSoundOff(channel: Int)
    external fun allControlOff(chan: Int)
    external fun programChange(channel: Int, progNum: Int)
    external fun bankChange(channel: Int, bankNum: Int)
    external fun controlChange(chan: Int, num: Int, value: Int)
    external fun changeMasterVol(value: Int)
    external fun volumeChange(channel: Int, value: Int)
    external fun setPitchBendRange(channel: Int, value: Int)

}
