// Replacement for mididroid's MidiFile, written from this app's calls: reads and writes Standard MIDI
// Files through the JDK's javax.sound.midi.
package com.pdrogfer.mididroid

import com.pdrogfer.mididroid.event.ChannelEvent
import com.pdrogfer.mididroid.event.Controller
import com.pdrogfer.mididroid.event.MidiEvent
import com.pdrogfer.mididroid.event.NoteOff
import com.pdrogfer.mididroid.event.NoteOn
import com.pdrogfer.mididroid.event.PitchBend
import com.pdrogfer.mididroid.event.ProgramChange
import com.pdrogfer.mididroid.event.meta.MetaEvent
import com.pdrogfer.mididroid.event.meta.Tempo
import com.pdrogfer.mididroid.event.meta.TimeSignature
import com.pdrogfer.mididroid.event.meta.TrackName
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.sound.midi.InvalidMidiDataException
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage

/**
 * Reads a Standard MIDI File through javax.sound.midi, mapping short messages to the channel event
 * classes and meta messages to TrackName, Tempo, TimeSignature or MetaEvent, while SysEx and
 * end-of-track messages are dropped. writeToFile builds a PPQ Sequence from ChannelEvent and
 * MetaEvent objects only and always writes MIDI file type 1.
 */
class MidiFile(val resolution: Int, val tracks: List<MidiTrack>) {

    val trackCount: Int
        get() = tracks.size

    constructor(input: InputStream) : this(read(BufferedInputStream(input)))

    private constructor(sequence: Sequence) : this(sequence.resolution, sequence.tracks.map { toTrack(it) })

    fun writeToFile(file: File) {
        val sequence = Sequence(Sequence.PPQ, resolution)
        for (track in tracks) {
            val out = sequence.createTrack()
            for (e in track.events) {
                val message = when (e) {
                    is ChannelEvent -> ShortMessage(e.type shl 4, e.channel, e.value1, e.value2)
                    is MetaEvent -> e.data().let { MetaMessage(e.type, it, it.size) }
                    else -> continue
                }
                out.add(javax.sound.midi.MidiEvent(message, e.tick))
            }
        }
        MidiSystem.write(sequence, 1, file)
    }

    private companion object {
        fun read(input: InputStream): Sequence = try {
            MidiSystem.getSequence(input)
        } catch (e: InvalidMidiDataException) {
            throw IOException(e)
        }

        fun toTrack(track: javax.sound.midi.Track): MidiTrack {
            val result = MidiTrack()
            for (i in 0 until track.size()) {
                val tick = track.get(i).tick
                val event: MidiEvent = when (val m = track.get(i).message) {
                    is ShortMessage -> when (m.command) {
                        ShortMessage.NOTE_ON -> NoteOn(tick, m.channel, m.data1, m.data2)
                        ShortMessage.NOTE_OFF -> NoteOff(tick, m.channel, m.data1, m.data2)
                        ShortMessage.CONTROL_CHANGE -> Controller(tick, m.channel, m.data1, m.data2)
                        ShortMessage.PROGRAM_CHANGE -> ProgramChange(tick, m.channel, m.data1)
                        ShortMessage.PITCH_BEND -> PitchBend(tick, m.channel, m.data1, m.data2)
                        else -> ChannelEvent(tick, m.command shr 4, m.channel, m.data1, m.data2)
                    }
                    is MetaMessage -> when (m.type) {
                        0x2F -> continue // end of track: the writer adds it again
                        3 -> TrackName(tick, 0, String(m.data))
                        0x51 -> Tempo(tick, 0, m.data.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) })
                        0x58 -> m.data.let { TimeSignature(tick, 0, it[0].toInt(), 1 shl it[1].toInt(), it[2].toInt(), it[3].toInt()) }
                        else -> MetaEvent(tick, m.type, m.data)
                    }
                    else -> continue
                }
                result.insertEvent(event)
            }
            return result
        }
    }
}
